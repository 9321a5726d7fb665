/*
 * Carries Google login data: the Google id, an id token and the Google email, each set separately
 * and sent with the inherited device fields.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestGoogleLogin extends Request {

    @SerializedName("google_plus_id")
    private String googleId;

    @SerializedName("id_token")
    private String idToken;

    @SerializedName("google_plus_email")
    private String googleEmail;

    public RequestGoogleLogin(Context c) {
        super(c);
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setGoogleEmail(String googleEmail) {
        this.googleEmail = googleEmail;
    }
}
