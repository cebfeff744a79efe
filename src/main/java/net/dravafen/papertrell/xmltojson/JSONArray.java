/*
 * Wraps an org.json array so callers see only this package's unchecked JSONException. Each method
 * delegates to the array and rethrows org.json's checked exception with its message and cause.
 */
package net.dravafen.papertrell.xmltojson;

/**
 * A JSON array, kept in the platform's org.json array.
 */
public class JSONArray {

    final org.json.JSONArray json;

    /**
     * Parses JSON array text, e.g. [{"title":"Intro","src":"a.html"}].
     */
    public JSONArray(String source) throws JSONException {
        try {
            this.json = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        } catch (NullPointerException e) {
            throw new JSONException("JSON text is null", e);
        }
    }

    public int length() {
        return json.length();
    }

    /**
     * The object at index; throws when the index is out of range or the value is not an object.
     */
    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            // Each call builds a new wrapper around the same org.json object, so two calls for one
            // index share their data.
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
