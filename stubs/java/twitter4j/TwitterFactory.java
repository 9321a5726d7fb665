// Stand-in for twitter4j's TwitterFactory: hands out the stand-in client.
package twitter4j;

public class TwitterFactory {

    public Twitter getInstance() {
        return new Twitter();
    }
}
