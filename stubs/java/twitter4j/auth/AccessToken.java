// Stand-in for twitter4j's AccessToken: an OAuth token and secret, as stored by the app.
package twitter4j.auth;

public class AccessToken {

    private final String token;
    private final String tokenSecret;

    public AccessToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
