/*
 * Wraps the platform URL encoder and decoder with UTF-8 fixed, so callers never handle checked
 * exceptions and get null back only for null input.
 */
package net.dravafen.papertrell.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL (form) encoding in UTF-8, used for book names, links and query values.
 */
public class Encoder {

    /**
     * Returns null for null; on a failure the text is returned as it was.
     */
    public static String utf8Encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Form encoding turns spaces into "+" and reserved characters into %XX bytes, e.g. "a
            // b&c" becomes "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * Returns null for null; text that is not valid encoding is returned as it was.
     */
    public static String utf8Decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return text;
        }
    }
}
