// Stand-in for twitter4j's TwitterException.
package twitter4j;

public class TwitterException extends Exception {

    public TwitterException(String message) {
        super(message);
    }
}
