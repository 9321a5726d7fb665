// Stand-in for twitter4j's Configuration: the OAuth keys a client is built with.
package twitter4j.conf;

public class Configuration {

    private final String oAuthConsumerKey;
    private final String oAuthConsumerSecret;
    private final String oAuthAccessToken;
    private final String oAuthAccessTokenSecret;

    Configuration(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
        oAuthConsumerKey = consumerKey;
        oAuthConsumerSecret = consumerSecret;
        oAuthAccessToken = accessToken;
        oAuthAccessTokenSecret = accessTokenSecret;
    }
}
