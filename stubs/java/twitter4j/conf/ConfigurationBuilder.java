// Stand-in for twitter4j's ConfigurationBuilder.
package twitter4j.conf;

public class ConfigurationBuilder {

    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessTokenSecret;

    public ConfigurationBuilder setOAuthConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
        return this;
    }

    public ConfigurationBuilder setOAuthConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
        return this;
    }

    public ConfigurationBuilder setOAuthAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public ConfigurationBuilder setOAuthAccessTokenSecret(String accessTokenSecret) {
        this.accessTokenSecret = accessTokenSecret;
        return this;
    }

    /**
     * Repeat build() calls work here; twitter4j's builder throws IllegalStateException when used
     * again after build().
     */
    public Configuration build() {
        return new Configuration(consumerKey, consumerSecret, accessToken, accessTokenSecret);
    }
}
