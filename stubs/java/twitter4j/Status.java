// Stand-in for the Twitter4J status record twitter4j.Status (a sign-in service).
package twitter4j;

public class Status {

    private final long id;

    Status(long id) {
        this.id = id;
    }
}
