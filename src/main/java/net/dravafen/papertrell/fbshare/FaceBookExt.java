package net.dravafen.papertrell.fbshare;

import android.content.res.Configuration;

import com.facebook.android.Facebook;

/**
 * The app's Facebook client. The SDK shows its own sign-in screen, which handles rotation itself,
 * so a configuration change is only recorded here.
 */
public class FaceBookExt extends Facebook {

    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public FaceBookExt(String appId) {
        super(appId);
    }

    public void onConfigChange(int orientation) {
        this.orientation = orientation;
    }
}
