package net.dravafen.papertrell.fbshare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * The Facebook sign-in button. init() ties it to a Facebook client and restores the session kept
 * in SessionStore; onBtnClick() signs in (or reuses a valid session) and reports to the
 * FBLoginListener. With handleClicks the button starts that itself when tapped.
 */
public class LoginButton extends Button {

    public interface FBLoginListener {
        void onLoginSuccess(Facebook facebook);

        void onFBLoginFailed(String error);

        void onFBLoginBtnClicked();
    }

    private Activity mActivity;
    private Facebook mFacebook;
    private String[] mPermissions;
    private FBLoginListener mListener;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, FaceBookExt facebook, String[] permissions, FBLoginListener listener,
                     boolean handleClicks) {
        mActivity = activity;
        mFacebook = facebook;
        mPermissions = permissions;
        mListener = listener;

        String token = SessionStore.getValue(activity, SessionStore.TOKEN);
        if (!token.equals("-1")) {
            mFacebook.setAccessToken(token);
            try {
                mFacebook.setAccessExpires(Long.parseLong(SessionStore.getValue(activity, SessionStore.EXPIRES)));
            } catch (NumberFormatException e) {
                mFacebook.setAccessExpires(0);
            }
        }

        if (handleClicks) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnClick();
                }
            });
        }
    }

    public void onBtnClick() {
        if (mFacebook == null) {
            return;
        }
        if (mListener != null) {
            mListener.onFBLoginBtnClicked();
        }
        if (mFacebook.isSessionValid()) {
            if (mListener != null) {
                mListener.onLoginSuccess(mFacebook);
            }
            return;
        }
        mFacebook.authorize(mActivity, mPermissions, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                SessionStore.save(mFacebook.getAccessToken(), String.valueOf(mFacebook.getAccessExpires()), getContext());
                if (mListener != null) {
                    mListener.onLoginSuccess(mFacebook);
                }
            }

            @Override
            public void onFacebookError(FacebookError e) {
                if (mListener != null) {
                    mListener.onFBLoginFailed(e.getMessage());
                }
            }
        });
    }

    /**
     * Forgets the session here and in SessionStore; signing out on Facebook's side is the
     * caller's Facebook.logout().
     */
    public void logout() {
        SessionStore.clear(getContext());
        if (mFacebook != null) {
            mFacebook.setAccessToken(null);
            mFacebook.setAccessExpires(0);
        }
    }
}
