/*
 * Sign-in body: the user attributes go under the "session" key, together with a validation level.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestSignIn extends Request {

    @SerializedName("session")
    private RequestUserAttributeObject user;

    @SerializedName("validation_level")
    private String validationLevel;

    public RequestSignIn(Context c) {
        super(c);
    }

    public void setUser(RequestUserAttributeObject u) {
        user = u;
    }

    public void setValidationLevel(String str) {
        validationLevel = str;
    }
}
