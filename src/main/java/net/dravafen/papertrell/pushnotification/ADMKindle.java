/*
 * Implements the push-handler interface with no messaging service behind it:
 * retrieveRegistrationID keeps the listener and reports an empty token at once, on the caller's
 * thread.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;

import net.dravafen.papertrell.utils.Utils;

/**
 * Amazon device messaging for the Kindle store build. Amazon's messaging library is not part of
 * this build, so no device ever registers with it and there is no token to hand on: the listener
 * is told "" the same way GCMHandler tells it when no Firebase token has been received yet.
 */
public class ADMKindle implements IPNSListener {

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "ADMKindle";

	private PushNotificationListener mListener;

	public ADMKindle() {
	}

	public void retrieveRegistrationID(Context context,
			PushNotificationListener listener) {
		mListener = listener;
		Utils.Logi(TAG, "Amazon device messaging is not available, no token.");
		// Called synchronously, before retrieveRegistrationID returns, so the caller must be ready
		// to receive the token during its own call.
		mListener.onReceivePNSToken("");
	}
}
