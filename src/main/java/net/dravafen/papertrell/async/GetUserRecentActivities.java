/*
 * Fetches the user's recent activity from the server in the background and hands the parsed titles
 * to a listener on the main thread. The request sends the timestamp saved after the previous
 * fetch, and the timestamp returned by the parser then replaces it in the bookshelf shared
 * preferences. The shelf count from the response is also written to global constants. Offline or
 * failed requests leave mapTitles empty and titleList as an empty map.
 */
package net.dravafen.papertrell.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.bookshelfparser.UserRecentActivityParser;
import net.dravafen.papertrell.interfaces.UserActivityListener;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

public class GetUserRecentActivities extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<String, TitleObject>();
	HashMap<String, String> titleList = new HashMap<String, String>();
	String serverTimeStamp = "";
	PapyrusBaseLibraryActivity baseLibrary;
	/**
	 * Stays -1 unless a response is parsed.
	 */
	int storeCount = -1;
	/**
	 * Null when the three-argument constructor is used; passed to the listener unchanged.
	 */
	Boolean isSampleExist;
	UserActivityListener userListener;

	public GetUserRecentActivities(Context mContext, PapyrusBaseLibraryActivity baseLibrary, UserActivityListener userListener) {
		this.mContext = mContext;
		this.baseLibrary = baseLibrary;
		this.userListener = userListener;
	}

	public GetUserRecentActivities(Context mContext, PapyrusBaseLibraryActivity baseLibrary, UserActivityListener userListener, Boolean isSampleExist) {
		this.mContext = mContext;
		this.baseLibrary = baseLibrary;
		this.userListener = userListener;
		this.isSampleExist = isSampleExist;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		InputStream inputStream = null;
		if (Utils.checkNetworkStatus(mContext)) {
			if (Utils.checkNetworkStatus(mContext)) {
				inputStream = getRecentActivities();
			}
			if (inputStream != null) {
				UserRecentActivityParser userRecentActivityParser = new UserRecentActivityParser(inputStream);
				// get mymapTitles
				mapTitles = userRecentActivityParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(baseLibrary));
				serverTimeStamp = userRecentActivityParser.getServerTimeStamp();
				// Saved right away, so the next getRecentActivities call sends this value instead
				// of the old one.
				setServerTimeStamp(serverTimeStamp);
				storeCount = userRecentActivityParser.getStoreCount();
				PapyrusConst.USER_SHELF_COUNT = storeCount;
				// A count of 1 or less leaves MY_SHELF_EXISTS unchanged; it is never reset to
				// false here.
				if (storeCount > 1) {
					BookShelfTheme.MY_SHELF_EXISTS = true;
				}
				// After a successful fetch the listener receives null for titleList, while an
				// offline run passes the empty map from the field initializer.
				titleList = null;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		if (userListener != null) {
			userListener.onUserActivitiesFetched(mapTitles, titleList, isSampleExist);
		}
	}

	private InputStream getRecentActivities() {
		InputStream inputStream = null;
		try {
			// On the first fetch nothing is stored yet, so the default returned by
			// getServerTimeStamp is sent.
			String timeStamp = this.getServerTimeStamp();
			inputStream = SocialLayer.getUserRecentActivity(MBConst.ACCESS_TOKEN, timeStamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private void setServerTimeStamp(String timStamp) {
		SharedPreferences sharedPref = SharedPref.getBookShelfSharedPref(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("LastTimestamp", timStamp);
		// commit writes synchronously; it is reached only from doInBackground, off the main
		// thread.
		editor.commit();
	}

	private String getServerTimeStamp() {
		SharedPreferences sharedPref = SharedPref.getBookShelfSharedPref(mContext);
		return sharedPref.getString("LastTimestamp", "");
	}
}
