/*
 * Sends only an email for a password reset; it does not extend Request, so no device fields are
 * added.
 */
package com.ixverix.services.request;

import com.google.gson.annotations.SerializedName;

public class RequestForgotPassword {

    @SerializedName("email")
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
