package net.dravafen.papertrell.pushnotification;

import android.content.Context;

/**
 * A push service's handler (GCMHandler for the Play store, ADMKindle for the Kindle store), picked
 * by PushNotification from the app's store type.
 */
public interface IPNSListener {

	/**
	 * Finds this service's registration token and hands it to the listener.
	 */
	void retrieveRegistrationID(Context context,
			PushNotificationListener listener);
}
