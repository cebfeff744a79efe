// Stand-in for the book-store web service, used only for runs and tests: maps paths to endpoint methods.
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes "METHOD path" to one endpoint each. Paths are matched ignoring case; a route ending in
 * "/*" takes one more segment (the id), handed to the endpoint as Call.tail.
 */
final class Router {

    /** One endpoint: a method reference such as StoreApi::titleDetails. */
    interface Endpoint {
        Reply handle(Call call) throws Exception;
    }

    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();

    Router get(String path, Endpoint endpoint) {
        return add("GET", path, endpoint);
    }

    Router post(String path, Endpoint endpoint) {
        return add("POST", path, endpoint);
    }

    Router add(String method, String path, Endpoint endpoint) {
        String key = method + " " + path.toLowerCase(Locale.ROOT);
        if (routes.put(key, endpoint) != null) {
            throw new IllegalStateException("route defined twice: " + key);
        }
        return this;
    }

    /** The endpoint for a call (filling Call.tail for "/*" routes), or null. */
    Endpoint find(Call call) {
        String lower = call.path.toLowerCase(Locale.ROOT);
        Endpoint e = routes.get(call.method + " " + lower);
        if (e != null) {
            return e;
        }
        int slash = lower.lastIndexOf('/');
        if (slash > 0) {
            e = routes.get(call.method + " " + lower.substring(0, slash) + "/*");
            if (e != null) {
                call.tail = Call.decode(call.path.substring(slash + 1));
                return e;
            }
        }
        return null;
    }

    /** True when the path is routed for some other method (the answer is then 405, not 404). */
    boolean knowsPath(Call call) {
        for (String m : new String[] {"GET", "POST"}) {
            if (!m.equals(call.method)) {
                Call other = new Call(m, call.path, null, null, null);
                if (find(other) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
