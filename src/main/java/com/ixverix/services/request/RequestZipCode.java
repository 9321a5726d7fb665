/*
 * Sends a shopping zip code nested under "user" with a validation level.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestZipCode extends Request {

    @SerializedName("user")
    private RequestZipCodeObject user;

    @SerializedName("validation_level")
    private String validationLevel;

    public RequestZipCode(Context c) {
        super(c);
    }

    public void setUser(RequestZipCodeObject u) {
        user = u;
    }

    public void setValidationLevel(String str) {
        validationLevel = str;
    }

    /**
     * Gives the body its {"user": {"shopping_zipcode": ...}} shape.
     */
    public static class RequestZipCodeObject {
        @SerializedName("shopping_zipcode")
        private String zipcode;

        public void setZipcode(String str) {
            zipcode = str;
        }
    }
}
