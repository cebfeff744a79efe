/*
 * Applies downloadable fonts to a TextView or Button by asking the Google Play services font
 * provider for a family at a given weight, and falls back to the bundled Aleo asset when the
 * request fails. Each request builds a query string, wraps it in a FontRequest checked against the
 * certificate array resource, and hands it to FontsContractCompat with a callback. The callbacks
 * of both methods run on one background HandlerThread named "fonts", created lazily and then kept
 * in a static field.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import net.dravafen.papertrell.baselibrary.R;

public class TypeFaceProvider {

    /*
     *
     * Google FONT Providers
     *
     * */

    private static Handler mHandler = null;

    public static final String aleo_regular = "fonts/Aleo-Regular.otf";

    /**
     * Weights of 100 or less, including 0 and negatives, become 400: 0 becomes 400, while 300 is
     * kept. Errors while building or posting the request are logged and swallowed, and the view
     * keeps its current typeface.
     */
    public static void requestDownloadFont(final Context mContext, final String familyName, final TextView textView,
                                           int fontWeight) {

        try {
            if(fontWeight <= 100){
                fontWeight = 400;
            }

            String query = new QueryBuilder(familyName)
                    .withBestEffort(true)
                    .withItalic(0)
                    .withWeight(fontWeight)
                    .withWidth(1)
                    .build();
            // The authority and package name tell the system which font provider to query; the
            // certificate array lets the framework check the provider's signature.
            FontRequest request = new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", query, R.array.google_fonts_certs);

            FontsContractCompat.requestFont(mContext, request, new FontsContractCompat.FontRequestCallback() {
                @Override
                public void onTypefaceRetrieved(Typeface typeface) {
                    Utils.Logv("TypefaceTextView:" + familyName, "success");
                    try {
                        if (textView != null) {
                            textView.setTypeface(typeface);
                        } else {
                            Utils.Logv("TypefaceTextView", "null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.Logv("TypefaceTextView", "exception");
                    }
                }

                @Override
                public void onTypefaceRequestFailed(int reason) {
                    Utils.Logv("TypefaceTextView", "fail=" + familyName);

                    // Falls back to the bundled Aleo asset. Like the success path, this
                    // checks textView for null.
                    if (textView != null && getTypeFace(mContext) != null) {
                        textView.setTypeface(getTypeFace(mContext));
                    }
                }
            }, getThreadHandler());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Unlike requestDownloadFont, this passes the weight through unchanged.
     */
    public static void requestDownloadFontButton(final Context mContext, String familyName, final Button button,
                                           int fontWeight) {

        try {
            String query = new QueryBuilder(familyName)
                    .withBestEffort(true)
                    .withItalic(0)
                    .withWeight(fontWeight)
                    .withWidth(1)
                    .build();
            FontRequest request = new FontRequest("com.google.android.gms.fonts", "com.google.android.gms", query, R.array.google_fonts_certs);

            FontsContractCompat.requestFont(mContext, request, new FontsContractCompat.FontRequestCallback() {
                @Override
                public void onTypefaceRetrieved(Typeface typeface) {
                    Utils.Logv("TypefaceButton", "success");
                    button.setTypeface(typeface);
                }

                @Override
                public void onTypefaceRequestFailed(int reason) {
                    Utils.Logv("TypefaceButton", "fail");

                    if (getTypeFace(mContext) != null) {
                        button.setTypeface(getTypeFace(mContext));
                    }
                }
            }, getThreadHandler());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The thread is started before its looper is read, because getLooper returns null for a thread
     * that is not yet running.
     */
    private static Handler getThreadHandler() {

        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }

        return mHandler;
    }

    /**
     * Builds a new Typeface from the Aleo asset on each call.
     */
    public static Typeface getTypeFace(Context mCntext) {
        return Typeface.createFromAsset(mCntext.getAssets(), aleo_regular);
    }

}
