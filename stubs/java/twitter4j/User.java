// Stand-in for the Twitter4J user record twitter4j.User (a sign-in service).
package twitter4j;

/**
 * Twitter4J's User is an interface; this class keeps only four fields.
 */
public class User {

    private final long id;
    private final String name;
    private final String screenName;
    private final String profileImageURL;

    User(long id, String name, String screenName, String profileImageURL) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.profileImageURL = profileImageURL;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }
}
