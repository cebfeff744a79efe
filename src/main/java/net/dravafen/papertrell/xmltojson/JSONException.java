/*
 * Unchecked, so the throws clauses in this package are informational and callers need not catch.
 * Both constructors pass straight to RuntimeException.
 */
package net.dravafen.papertrell.xmltojson;

/**
 * Thrown when JSON or XML text cannot be read, or a value is missing or of the wrong type.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
