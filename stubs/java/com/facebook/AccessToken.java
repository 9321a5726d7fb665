// Stand-in for the Facebook SDK's AccessToken: holds what the log-in result gave (token, user id and the
// profile fields that GraphRequest answers "me" with). Nothing is checked with any host.
package com.facebook;

import java.util.HashMap;
import java.util.Map;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    final Map<String, Object> profile;

    public AccessToken(String token, String userId, Map<String, Object> profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile != null ? profile : new HashMap<String, Object>();
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
