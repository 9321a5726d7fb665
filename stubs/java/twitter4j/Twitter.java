// Stand-in for twitter4j's Twitter client: reaches no host. Sign-in hands back what the run or test
// gives it: the verifier that the sign-in page's callback carries becomes the access token, and a
// verifier of the form "code:name" gives the screen name (a plain verifier is the name itself).
// Posted statuses are kept in memory.
package twitter4j;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import java.util.ArrayList;
import java.util.List;

public class Twitter {

    public static final List<String> STATUSES = new ArrayList<>();

    private AccessToken accessToken;
    private String screenName;

    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
    }

    public void setOAuthAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
        return new RequestToken(callbackURL);
    }

    public AccessToken getOAuthAccessToken(RequestToken requestToken, String oauthVerifier) throws TwitterException {
        if (oauthVerifier == null || oauthVerifier.isEmpty()) {
            throw new TwitterException("No verifier");
        }
        int name = oauthVerifier.indexOf(":");
        screenName = name < 0 ? oauthVerifier : oauthVerifier.substring(name + 1);
        accessToken = new AccessToken(oauthVerifier, requestToken.getToken());
        return accessToken;
    }

    public String getScreenName() throws TwitterException {
        if (accessToken == null) {
            throw new TwitterException("Not signed in");
        }
        return screenName;
    }

    public Object updateStatus(String status) throws TwitterException {
        if (accessToken == null) {
            throw new TwitterException("Not signed in");
        }
        STATUSES.add(status);
        return status;
    }
}
