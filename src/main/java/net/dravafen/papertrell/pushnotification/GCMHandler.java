/*
 * Hands the stored Firebase token to a listener, and keeps helpers that save and load a
 * registration ID in private shared preferences along with the app's version code.
 * retrieveRegistrationID stores the listener and context, reads the token through Utils and passes
 * it straight to the listener. A saved ID is returned only while its stored version code matches
 * the installed one, so an app update makes it read as empty.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.dravafen.papertrell.utils.Utils;

public class GCMHandler implements IPNSListener{

	/**
	 * Set by the constructor and replaced on each retrieveRegistrationID call; getGCMPreferences
	 * reads preferences through this field.
	 */
	private Context mContext = null;
	private static final String APP_VERSION = "appVersion";

	/**
	 * Sender ID of the messaging project.
	 */
	private static final String SENDER_ID = "YOUR_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "Register Activity";

	public static final String REG_ID = "regId";

	private String registrationID = null;

	private PushNotificationListener mListener;

	public GCMHandler(Context paramContext) {
		mContext = paramContext;
	}

	public void retrieveRegistrationID(Context context,
			PushNotificationListener listener) {
		mListener = listener;
		mContext = context;
		// The listener receives the token in both branches, including when it is the empty string.
		registrationID = Utils.getFirebaseToken(context);
		if(registrationID.equals("")){
			mListener.onReceivePNSToken(registrationID);
		}else{
			mListener.onReceivePNSToken(registrationID);
		}
	}

	/**
	 * Saves the ID together with the current version code, which getRegistrationId later compares;
	 * commit writes synchronously.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Utils.Logi(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REG_ID, regId);
		editor.putInt(APP_VERSION, appVersion);
		editor.commit();
	}

	private SharedPreferences getGCMPreferences(Context paramContext) {
		return mContext.getSharedPreferences("net.papertrell.GCM",
				Context.MODE_PRIVATE);
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(REG_ID, "");
		if (registrationId == null || registrationId.equals("")) {
			Utils.Logi(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Utils.Logi(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// A missing entry for the app's own package is rethrown unchecked, so callers get a
		// RuntimeException rather than a fallback version.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.Logd("RegisterActivity", "I never expected this! Going down, going down!" + e);
			// should never happen
			throw new RuntimeException(e);
		}
	}
}
