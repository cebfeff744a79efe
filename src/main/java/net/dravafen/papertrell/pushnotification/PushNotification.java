/*
 * Singleton that picks a push provider from the curr_app_store_type string resource and asks it
 * for a token on behalf of the caller's listener. Play builds use GCMHandler and Kindle builds
 * ADMKindle; the nook and samsung branches assign no provider. Nothing is requested without
 * network or when kindle_side_load is true, and provider exceptions are logged rather than thrown.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.Utils;

public class PushNotification {

	private Context context;
	private IPNSListener pns;
	private PushNotificationListener pnsListener;

	/**
	 * Created eagerly; every caller shares this one object, and each getPNSToken call overwrites
	 * its fields.
	 */
	private static PushNotification instance = new PushNotification();

	private PushNotification() {
	}

	public static PushNotification getInstance() {
		return instance;
	}

	public void getPNSToken(Context paramContext,
			final PushNotificationListener paramPushNotificationListener) {
		context = paramContext;
		pnsListener = paramPushNotificationListener;
		String versionInfo = paramContext.getResources().getString(
			R.string.curr_app_store_type);
		if (Utils.checkNetworkStatus(context) == true) {
			if (versionInfo.equals(context.getResources().getString(
					R.string.app_store_type_play))) {
				pns = new GCMHandler(paramContext);
			} else if (versionInfo.equals(context.getResources().getString(
					R.string.app_store_type_kindle))) {
				pns = new ADMKindle();
			} else if (versionInfo.equals(context.getResources().getString(
					R.string.app_store_type_nook))) {

			} else if (versionInfo.equals(context.getResources().getString(
					R.string.app_store_type_samsung))) {

			}

			// Needs a provider and the kindle_side_load flag set to false before any token is
			// requested.
			if (pns != null
					&& paramContext.getResources().getBoolean(
							R.bool.kindle_side_load) == false) {

				try {
					pns.retrieveRegistrationID(paramContext,paramPushNotificationListener);

				} catch (Exception exp) {
					Utils.Logd("PushNotification", "PushNotification :- " + exp.getLocalizedMessage());
				}
			}
		}
	}

}
