// Stand-in for the book-store web service, used only for runs and tests: one HTTP answer.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, content type, extra headers and body of an answer. */
final class Reply {

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply xml(Xml xml) {
        return xml(200, xml);
    }

    static Reply xml(int status, Xml xml) {
        return new Reply(status, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(String json) {
        return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /** The service's usual answer: Result with StatusCode, Status, Value and Message. */
    static Reply result(int httpStatus, String statusCode, String status, String value, String message) {
        Xml x = new Xml().open("Result")
                .leaf("StatusCode", statusCode)
                .leaf("Status", status)
                .leaf("Value", value)
                .leaf("Message", message)
                .close();
        return xml(httpStatus, x);
    }

    static Reply success(String value, String message) {
        return result(200, "0", "success", value, message);
    }

    static Reply failure(int httpStatus, String message) {
        return result(httpStatus, "1", "failure", "", message);
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
