/*
 * Converts JSON objects and URI query strings into Java maps. toJavaMap walks a JSONObject
 * recursively, turning nested objects into HashMaps and arrays into lists. The
 * convertToMapUriInString pair takes a whole URI and reads its query, while the convertToMap pair
 * splits a bare query string; they differ in how they treat pairs that lack "=" and surrounding
 * spaces.
 */
package net.dravafen.papertrell.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class holds methods for operating on maps
 *
 */
public final class MapUtils {

	/**
	 * Fills the caller's map, dropping empty-string values; an exception stops the walk and leaves
	 * the map partly filled.
	 */
	public static void toJavaMap(JSONObject json, Map<String, Object> map) {
		Iterator<String> keysItr = json.keys();
		try {
			while (keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = json.get(key);

				if (value.getClass().equals(JSONObject.class)) {
					HashMap<String, Object> mapOld = new HashMap<String, Object>();
					MapUtils.toJavaMap((JSONObject) value, mapOld);
					value = mapOld;
					map.put(key, value);
				} else if (value.getClass().equals(JSONArray.class)) {
					List<Object> listValues = new ArrayList<Object>();
					for (int k = 0; k < ((JSONArray) value).length(); k++) {
						Object arrayObj = ((JSONArray) value).get(k);
						HashMap<String, Object> mapOld = new HashMap<String, Object>();
						// Object elements of an array are converted to maps, while other elements,
						// nested arrays included, are added as they are.
						if (arrayObj instanceof JSONObject) {
							MapUtils.toJavaMap((JSONObject) arrayObj, mapOld);
							listValues.add(mapOld);
						} else {
							listValues.add(arrayObj);
						}
					}
					map.put(key, listValues);
				} else {
					if (value instanceof String) {
						if (!((String) value).equals("")) {
							map.put(key, value);
						}
					} else {
						map.put(key, value);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Map<String, String> convertToMapUriInString(URI mUri) {
		Map<String, String> map = new HashMap<String, String>();

		if (mUri.toString() == null) {
			return map;
		}
		return convertToMapUriInString(mUri.toString());
	}

    /**
     * Each pair is split at the first "=", so "a=b=c" maps a to "b=c"; a pair without "=" gets an
     * empty value, and pairs with an empty key are skipped.
     */
    public static Map<String, String> convertToMapUriInString(String UristringToConvert) {
        Map<String, String> map = new HashMap<String, String>();



        if(UristringToConvert!=null && !UristringToConvert.equals("")){


            try {
                URI mUri = new URI(UristringToConvert);
                // URI.getQuery returns the query already percent-decoded.
                String stringToConvert = mUri.getQuery();
                String[] pairs = null;


                // The loop runs only when the query contains "&"; a single pair is left to the
                // fallback below.
                if (stringToConvert != null && stringToConvert.length() > 0 && stringToConvert.contains("&")) {


                    pairs = stringToConvert.split("&");

                    for (String pair : pairs) {

                        String key="";
                        String value="";
                        if(pair.split("=").length>0) {

                            key = pair.split("=")[0];
                            if(pair.split("=").length>1)
                                    value = pair.split("=", 2)[1];
                        }

                            if (!android.text.TextUtils.isEmpty(key)) {
                                    map.put(key, value);
                            }
                    }
                }
                // The fallback also runs when every pair in the loop had an empty key, storing
                // just the first pair.
                if(map.size()<1) {
                    if (stringToConvert != null && stringToConvert.length() > 0 && stringToConvert.contains("=")) {

                        pairs = stringToConvert.split("=", 2);

                        if (pairs.length > 0) {
                            map.put(pairs[0], pairs.length > 1 ? pairs[1] : "");
                        }
                    }
                }


            }catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }


        return map;
    }

	public static Map<String, String> convertToMap(URI mUri) {
		Map<String, String> map = new HashMap<String, String>();

		if (mUri.getQuery() == null) {
			return map;
		}
		return convertToMap(mUri.getQuery());
	}

    /**
     * Pairs without "=" are dropped, keys and values are trimmed, and a repeated key keeps its
     * last value: "k= a &x&k=b" gives k to "b".
     */
    public static Map<String, String> convertToMap(String stringToConvert) {
        Map<String, String> map = new HashMap<String, String>();

        if (stringToConvert != null && !stringToConvert.equals("")) {

            try {
                String[] pairs = stringToConvert.split("&");

                for (String pair : pairs) {

                    int idx = pair.indexOf("=");
                    if (idx != -1) {
                        map.put(pair.substring(0, idx).trim(), pair.substring(idx + 1).trim());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return map;
    }
}
