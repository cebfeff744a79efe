/*
 * Wraps an org.json object behind this package's unchecked JSONException. The public constructor
 * parses text, while the package-private one adopts an object already built by XML or JSONArray.
 * Each getter delegates and rethrows org.json's exception with its message and cause.
 */
package net.dravafen.papertrell.xmltojson;

/**
 * A JSON object (name/value pairs in insertion order), kept in the platform's org.json object.
 */
public class JSONObject {

    final org.json.JSONObject json;

    /**
     * Parses JSON object text, e.g. {"title":"Intro","src":"a.html"}.
     */
    public JSONObject(String source) throws JSONException {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        } catch (NullPointerException e) {
            // Null text is reported as a JSONException rather than a NullPointerException.
            throw new JSONException("JSON text is null", e);
        }
    }

    /**
     * Takes the given object as it is, with no copy, so later changes to it show through this
     * wrapper.
     */
    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * The value as a string (numbers and booleans are turned into their text). Throws when the
     * name is missing.
     */
    public String getString(String name) throws JSONException {
        try {
            return json.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * The value as a boolean (true/false, or the strings "true"/"false" in any case). Throws when
     * the name is missing or holds anything else.
     */
    public boolean getBoolean(String name) throws JSONException {
        try {
            return json.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * The object as compact JSON text.
     */
    @Override
    public String toString() {
        return json.toString();
    }
}
