// Stand-in for the book-store web service, used only for runs and tests: one request as the endpoints see it.
package standin.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Method, path, the path segment after the route (the id in "TitleDetails/GetbyTitleID/<id>"),
 * query parameters (names matched ignoring case, values URL-decoded), headers and body.
 */
final class Call {

    final String method;
    /** Path without leading, trailing or doubled slashes, as sent (case kept). */
    final String path;
    /** The last path segment when the route ends in "/*", else null. */
    String tail;
    final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, List<String>> headers;
    final byte[] body;

    Call(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.headers = headers == null ? Collections.emptyMap() : headers;
        this.body = body == null ? new byte[0] : body;
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // the first value of a repeated name wins
                query.putIfAbsent(decode(name), decode(value));
            }
        }
    }

    /** A query parameter, "" when absent. */
    String param(String name) {
        String v = query.get(name);
        return v == null ? "" : v;
    }

    boolean hasParam(String name) {
        return query.containsKey(name);
    }

    /** A query parameter as an int, def when absent or not a number. */
    int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The access token, whichever spelling the call uses (accesstoken, AccessToken, accessToken). */
    String token() {
        String t = param("accesstoken").trim();
        return t.isEmpty() ? StoreData.ANONYMOUS_TOKEN : t;
    }

    String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a stray '%' is kept as it is
            return s;
        }
    }
}
