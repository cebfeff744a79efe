/*
 * Collects static text helpers: whole-file reads from disk or assets, entity unescaping,
 * width-based truncation of TextView labels, lenient parsing of booleans, integers and colours
 * with fallbacks, URL percent-encoding, and a Base64 SHA-1 digest. The header path runs from
 * setHeaderTextProperties into setTVValue, which asks getMaxCharsForTV how many characters fit the
 * pixel width and then trims the text with addDotOnLengthExceeds. Two static fields carry state
 * between calls: the last header visibility flag, and a Resources object cached from the first
 * Context passed to getStringFromRes.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public final class TextUtils {
    /**
     * Overwritten on each setHeaderTextProperties call and read only there.
     */
    private static boolean showHeaderTitle = false;
    private static Resources mResource = null;

    /**
     * Returns null both when the file does not exist and when reading fails. It reads in one call
     * sized by available() and decodes with the platform default charset.
     */
    public static String getStringData(String filepath) {
        String fileStr = null;
        try {
            File file = new File(filepath);
            if (file != null && !(file.exists())) {
                return null;
            }

            FileInputStream fis = new FileInputStream(filepath);
            byte[] readBytes = new byte[fis.available()];
            fis.read(readBytes);
            fileStr = new String(readBytes);
            fis.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileStr;
    }

    /**
     * Decodes decimal numeric entities first, then the four named ones. Because &amp; is decoded
     * last, "&amp;lt;" becomes "&lt;" rather than "<".
     */
    public static String unescape(String text) {
        int start;
        // Each pass rewrites the first numeric entity, e.g. "x&#65;y" becomes "xAy"; the loop
        // stops once an entity has no closing semicolon.
        while ((start = text.indexOf("&#")) >= 0) {
            int end = text.indexOf(";", start + 2);
            if (end < 0) {
                break;
            }
            try {
                String digits = text.substring(start + 2, end);
                int code = Integer.parseInt(digits);

                text = text.substring(0, start) + (char) code + text.substring(end+1);

            } catch (Exception e) {
                // malformed numeric entity: return as is, without named entity replacement
                return text;
            }
        }

        return text
                .replace("&quot;", "\"")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    /**
     * Same contract as the file-path variant: a missing asset makes asset.open throw, the catch
     * swallows it, and null is returned.
     */
    public static String getStringData(AssetManager asset, String filePath) {
        String fileStr = null;
        try {
            InputStream fis = asset.open(filePath);
            byte[] readBytes = new byte[fis.available()];
            fis.read(readBytes);
            fileStr = new String(readBytes);
            fis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileStr;
    }

    /**
     * Does nothing when value or textView is null; widthOfTV is in pixels.
     */
    public static void setTVValue(TextView textView, String value, int widthOfTV) {
        if (value != null && textView != null) {
            int noOfCharacters = getMaxCharsForTV(textView, value, widthOfTV);
            value = addDotOnLengthExceeds(value, noOfCharacters);
            textView.setText(value);
        }
    }

    /**
     * When truncation happens, the result is exactly noOfCharactes long: "Hello world" with a
     * limit of 8 has length 11 > 8, so it keeps 5 characters and returns "Hello...". Null becomes
     * "". The limit must be at least 3 whenever truncation occurs, or substring gets a negative
     * end.
     */
    public static String addDotOnLengthExceeds(String value, int noOfCharactes) {
        if (value == null) {
            value = "";
        }
        if (value.length() > noOfCharactes) {
            value = value.substring(0, noOfCharactes - 3);
            value += "...";
        }
        return value;
    }

    /**
     * Returns View.VISIBLE or View.INVISIBLE, and INVISIBLE still keeps the view's layout space.
     * Only the string "true", in any letter case, shows the title, because Boolean.parseBoolean
     * treats every other value as false.
     */
    public static int setHeaderTextProperties
            (TextView textView, int textColor, String trimedHeaderTitle, int imageWidth, String showHeaderTitleStr) {
        showHeaderTitle = false;
        if(showHeaderTitleStr != null && !showHeaderTitleStr.equals("")){
            showHeaderTitle = Boolean.parseBoolean(showHeaderTitleStr);
        } else {
            showHeaderTitle = false;
        }

        if (showHeaderTitle ) {
            textView.setVisibility(View.VISIBLE);
            // The text size must be set before setTVValue, because getMaxCharsForTV measures with
            // textView.getTextSize().
            textView.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
            textView.setTextColor(textColor);
            setTVValue(textView, trimedHeaderTitle, imageWidth);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }

        return textView.getVisibility();
    }

    /**
     * Paint.breakText, measuring forward, counts how many leading characters fit within widthOfTv
     * pixels at the view's text size. It measures with a fresh Paint, so the view's typeface is
     * not applied.
     */
    public static int getMaxCharsForTV(TextView textView, String value, int widthOfTv) {
        Paint paint = new Paint();
        paint.setTextSize(textView.getTextSize());
        return paint.breakText(value, true, widthOfTv, null);
    }

    public static Boolean parseStringToBoolean(String val) {

        Boolean flag = false;
        try {
            flag = Boolean.parseBoolean(val);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Returns defVal when val is null or not a base-10 int, e.g. ("12x", 5) gives 5.
     */
    public static Integer parseStringToInt(String val, Integer defVal) {

        try {
            defVal = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return defVal;
    }

    /**
     * Returns 0 when colorToParse fails and defaultColor is not a "#" string of 7 or 9 characters,
     * i.e. #RRGGBB or #AARRGGBB.
     */
    public static int parseStringToColor(String colorToParse, String defaultColor) {

        int num = 0;

        try {
            num = Color.parseColor(colorToParse);
        } catch (Exception e) {

            if (defaultColor != null && defaultColor.startsWith("#")
                    && (defaultColor.length() == 7 || defaultColor.length() == 9)) {
                num = Color.parseColor(defaultColor);
            }

            e.printStackTrace();
        }

        return num;
    }

    /**
     * Splits on ':' and returns the part at index what, e.g. "user:pass" with 1 gives "pass". A
     * null code or an index outside the parts gives "".
     */
    public static final String getUserNameOrPassWord(String bookCode, int what) {
        String line = "";
        try {
            String[] codes = bookCode.split(":");
            line = codes[what];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * The Resources object from the first Context is reused for every later call.
     */
    public static final String getStringFromRes(Context mContext, int msgId) {

        if(mResource == null){
            mResource = mContext.getResources();
        }

        return mResource.getString(msgId);
    }

    /**
     * URLEncoder applies form encoding, so a space becomes "+" rather than "%20".
     */
    public static String utf8Encode(String str) {

        String val = null;

        try {
            val = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * Returns the Base64 text of the 20-byte SHA-1 digest of the UTF-8 bytes, which is 28
     * characters with NO_WRAP. It is a one-way hash.
     */
    public static String getEncryptedData(String message) throws Exception {
        MessageDigest digester = MessageDigest.getInstance("SHA1");
        digester.update(message.getBytes("UTF8"));
        byte[] digest = digester.digest();
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Tablets get 18 at extra-high resolution and 25 otherwise; phones get 15 at high resolution
     * and 10 otherwise.
     */
    public static float getListViewTextSize() {

        float textSize = 10;

        if (PapyrusConst.IS_TABLET) {

            if (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION) {
                textSize = 18;
            } else {
                textSize = 25;
            }
        } else {
            if (PapyrusConst.IS_HIGH_RESOLUTION) {
                textSize = 15;
            }
        }

        return textSize;
    }

    /**
     * strPattern is a regular expression and replaceStr may use $ group references, so literal
     * text containing regex metacharacters must be quoted by the caller.
     */
    public static String replaceWith(String strToReplace, String strPattern, String replaceStr) {
        return strToReplace.replaceAll(strPattern, replaceStr);
    }

    /**
     * Encodes each byte of input in the given charset. Printable ASCII not in the excluded list
     * passes through unchanged; every other byte becomes % followed by two uppercase hex digits.
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String input, String charset) throws UnsupportedEncodingException {
        byte[] bytes = input.getBytes(charset);

        StringBuilder output = new StringBuilder(bytes.length);

        for (int i = 0; i < bytes.length; i++) {

            int n = bytes[i];

            if (n < 0) {

                // Java bytes are signed, and adding 256 maps -128..-1 onto 128..255. For example,
                // the byte 0xE2 read as -30 becomes 226 and is written as "%E2".
                n = 256 + n;
            }

            // Space (32) already fails n > 32, so it comes out as "%20".
            if (n > 32 && n < 127 && n != 34 &&    // "
                    n != 37 &&                      // %
                    n != 60 &&                      // <
                    n != 62 &&                      // >
                    n != 32 &&                      // space
                    n != 91 &&                      // [
                    n != 92 &&                      // \
                    n != 93 &&                      // ]
                    n != 94 &&                      // ^
                    n != 96 &&                      // `
                    n != 123 &&                     // {
                    n != 124 &&                     // |
                    n != 125) {                     // }

                output.append((char) n);

            } else {

                output.append(String.format("%%%02X",n));
            }

        }

        return output.toString();

    }

    /**
     * Returns null when the file cannot be opened; the caller owns the returned stream and must
     * close it.
     */
    public static InputStream readToInputStream(String htmlFilePath){
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(htmlFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileInput;
    }
}
