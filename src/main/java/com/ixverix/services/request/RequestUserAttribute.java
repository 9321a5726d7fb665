package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * Sends user attributes under "user" with a validation level, the same attribute type
 * RequestSignIn sends under "session".
 */
public class RequestUserAttribute extends Request {

    @SerializedName("user")
    private RequestUserAttributeObject user;

    @SerializedName("validation_level")
    private String validationLevel;

    public RequestUserAttribute(Context c) {
        super(c);
    }

    public void setUser(RequestUserAttributeObject u) {
        user = u;
    }

    public void setValidationLevel(String str) {
        validationLevel = str;
    }
}
