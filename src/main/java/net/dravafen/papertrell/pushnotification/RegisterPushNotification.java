/*
 * Sends a push token to the server on a background thread through
 * SocialLayer.registerPushNotification, then parses the XML reply for StatusCode, Status, Value
 * and Message. When the Status value equals "success", ignoring case, a true storePnsUpdateValue
 * flag is written to the bookshelf shared preferences.
 */
package net.dravafen.papertrell.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.XMLUtils;

public class RegisterPushNotification extends AsyncTask<String, Void, String[]> {

	Context mContext = null;

	public RegisterPushNotification(Context fContext) {
		mContext = fContext;
	}

	/**
	 * Only the first argument is used; executing with no arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected String[] doInBackground(String... fRegistrationIdArray) {
		String[] mReturnString = null;
		boolean isSuccess = false;

		java.io.InputStream fRespXmlStream = SocialLayer
				.registerPushNotification(fRegistrationIdArray[0],
						MBConst.ACCESS_TOKEN);
		String[] fParseTags = new String[] { "StatusCode", "Status",
				"Value", "Message" };
		mReturnString = XMLUtils.getDocNodeValue(fRespXmlStream, fParseTags,
				false);
		if (mReturnString != null) {
			if (mReturnString.length > 1) {
				// Index 1 is read as Status, matching its position in fParseTags.
				String mStatus = mReturnString[1];
				if (mStatus != null
						&& mStatus.equalsIgnoreCase("success")) {
					isSuccess = true;
					// Only true is ever written, so a failed reply leaves any earlier stored value
					// in place.
					storePnsUpdateValue(isSuccess);
				}
			}
		}
		return mReturnString;
	}

	@Override
	protected void onPostExecute(String[] result) {
		if (result != null) {
			if (result.length > 1) {
				String mStatus = result[1];
				if (mStatus != null) {
					mStatus.equalsIgnoreCase("success");
				}
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * Runs from doInBackground, so the synchronous commit happens off the main thread.
	 */
	@SuppressWarnings("deprecation")
	private void storePnsUpdateValue(boolean fValue) {
		SharedPreferences mShared = SharedPref
				.getBookShelfSharedPref(mContext);
		SharedPreferences.Editor mEditor = mShared.edit();
		mEditor.putBoolean("storePnsUpdateValue", fValue);
		mEditor.commit();
	}
}
