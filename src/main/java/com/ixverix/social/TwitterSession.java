package com.ixverix.social;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token, its secret and the account's screen name in the app's private
 * preferences, so a signed-in user stays signed in.
 */
public class TwitterSession {

    private static final String PREFS_NAME = "twitter_session";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_TOKEN_SECRET = "access_token_secret";
    private static final String KEY_USERNAME = "username";

    private final SharedPreferences mPrefs;

    public TwitterSession(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void storeAccessToken(AccessToken accessToken, String username) {
        mPrefs.edit()
                .putString(KEY_TOKEN, accessToken.getToken())
                .putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
                .putString(KEY_USERNAME, username)
                .apply();
    }

    /**
     * The stored screen name, or "" when none is stored.
     */
    public String getUsername() {
        return mPrefs.getString(KEY_USERNAME, "");
    }

    /**
     * The stored token, or null when the user has not signed in.
     */
    public AccessToken getAccessToken() {
        String token = mPrefs.getString(KEY_TOKEN, null);
        String tokenSecret = mPrefs.getString(KEY_TOKEN_SECRET, null);
        if (token == null || tokenSecret == null) {
            return null;
        }
        return new AccessToken(token, tokenSecret);
    }
}
