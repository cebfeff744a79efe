// Stand-in for the Twitter4J error type twitter4j.TwitterException (a sign-in service).
package twitter4j;

public class TwitterException extends Exception {

    public TwitterException(String message) {
        super(message);
    }
}
