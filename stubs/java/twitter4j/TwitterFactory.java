// Stand-in for the Twitter4J factory twitter4j.TwitterFactory (a sign-in service); gives a stand-in
// Twitter client.
package twitter4j;

public class TwitterFactory {

    public TwitterFactory() {
    }

    public Twitter getInstance() {
        return new Twitter();
    }
}
