// Stand-in for twitter4j's RequestToken: its sign-in page is the callback itself, which the run or
// test completes with an oauth_verifier.
package twitter4j.auth;

import java.util.UUID;

public class RequestToken {

    private final String token = UUID.randomUUID().toString();
    private final String callbackURL;

    public RequestToken(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public String getToken() {
        return token;
    }

    public String getAuthenticationURL() {
        return callbackURL + "?oauth_token=" + token;
    }
}
