package net.dravafen.papertrell.fbshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;

import org.json.JSONObject;

import java.io.IOException;

import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.Utils;

/**
 * Reads the answer to the Graph "me" request: the user's id, name and email go to MBConst
 * (FB_USER_ID, FB_USER_NAME, FB_EMAIL_ID, "-1" when there is no email) and to SessionStore, then
 * the FacebookListener is told on the main thread.
 */
public class IDRequestListener implements AsyncFacebookRunner.RequestListener {

    private final Context mContext;
    private final FacebookListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IDRequestListener(Context context, FacebookListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public void onComplete(String response, Object state) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("error") || !json.has("id")) {
                Utils.Logd("IDRequestListener", "me request failed: " + response);
                notifyResult(false);
                return;
            }
            MBConst.FB_USER_ID = json.getString("id");
            MBConst.FB_USER_NAME = json.optString("name", "-1");
            MBConst.FB_EMAIL_ID = json.has("email") ? json.getString("email") : "-1";
            SessionStore.saveUserDetails(json, mContext);
            notifyResult(true);
        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(false);
        }
    }

    @Override
    public void onIOException(IOException e, Object state) {
        e.printStackTrace();
        notifyResult(false);
    }

    private void notifyResult(final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onFBIDRequestComplete();
                } else {
                    listener.onFBIDRequestError();
                }
            }
        });
    }
}
