/*
 * Carries Facebook login data: the Facebook id, an access token and the Facebook emails, each set
 * separately before sending with the inherited device fields.
 */
package com.ixverix.services.request;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class RequestFacebookLogin extends Request {

    @SerializedName("facebook_id")
    private String facebookId;

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("facebook_emails")
    private String facebookEmails;

    public RequestFacebookLogin(Context c) {
        super(c);
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setFacebookEmails(String facebookEmails) {
        this.facebookEmails = facebookEmails;
    }
}
