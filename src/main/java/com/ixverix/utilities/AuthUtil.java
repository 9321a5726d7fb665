package com.ixverix.utilities;

import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Fetches a Google OAuth access token for the signed-in account.
 */
public class AuthUtil {

    public static final String SCOPE_STRING = "oauth2:https://www.googleapis.com/auth/plus.login email";
    private static final int REQUEST_AUTHORIZATION = 1001;

    /**
     * The last token fetched; null until one is.
     */
    public static String sAccessToken;

    /**
     * Blocks, so it runs off the main thread. Returns the token, or null when none could be had;
     * when the user must first grant access, the consent screen is started.
     */
    public static String authenticate(Activity activity, String email) {
        try {
            sAccessToken = GoogleAuthUtil.getToken(activity, email, SCOPE_STRING);
        } catch (UserRecoverableAuthException e) {
            activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            sAccessToken = null;
        } catch (GoogleAuthException e) {
            Utils.log(e.getMessage());
            sAccessToken = null;
        } catch (IOException e) {
            Utils.log(e.getMessage());
            sAccessToken = null;
        }
        return sAccessToken;
    }
}
