package com.ixverix.services.request;

import android.content.Context;

import com.ixverix.services.object.User;
import com.google.gson.annotations.SerializedName;

/**
 * Sends a User object under "user" with a validation level; the user is also readable back through
 * getUser.
 */
public class RequestUser extends Request {

    @SerializedName("user")
    private User user;

    @SerializedName("validation_level")
    private String validationLevel;

    public RequestUser(Context c) {
        super(c);
    }

    public void setValidationLevel(String str) {
        validationLevel = str;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User u) {
        user = u;
    }
}
