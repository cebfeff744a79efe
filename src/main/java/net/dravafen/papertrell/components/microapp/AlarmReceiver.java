/*
 * Handles a fired alarm broadcast by reading the alarm's extras and loading the matching row from
 * the per-instance MA10_ table. When that row still has Status 1 and Ma10IntentService has no
 * running timer for its id, the row is set to Status 2 with no time remaining. The receiver then
 * posts a notification that opens BookStoreActivity, carrying the row's internal link when one
 * exists. It also broadcasts event type 6 for the id and opens Ma10StopAlarmDialog. The global
 * PapyrusConst book fields are set before the database is opened.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.File;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Static counter shared by every receiver instance: each alarm posts under the current value
	 * and then increments it, so a new notification does not replace an earlier one, and the value
	 * also serves as the request code of its PendingIntent.
	 */
	private static int MY_NOTIFICATION_ID = 1;
	public final static int EVENT_TYPE_ON_ALARM_FINISH = 15;
	NotificationManager notificationManager;
	public static final String EXTRA_EVENT_FROM_ALARM_RECEIVER = "alarmreceiver";
	Notification myNotification;
	private String MA10_TABLE_NAME;
	private String instanceId;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The incoming intent must carry extras, since getExtras() is dereferenced directly for
		// every field.
		String description = intent.getExtras().getString("description");
		String interval = intent.getExtras().getString("interval");
		String id = intent.getExtras().getString("Id");
		String type = intent.getExtras().getString("type");
		// Read as a long and handed on unchanged to the stop dialog.
		long stopMillis = intent.getExtras().getLong("millis");
		int isElapsed = 0;

		// isElapsed stays 0 if the extra is absent or cannot be read; a read error is only logged.
		try {
			if (intent.hasExtra("isElapsed")) {
				isElapsed = intent.getExtras().getInt("isElapsed");
			}
		} catch (Exception e) {
			CustomLog.writeCustomLog("Alarm Receiver ERROR:- " + e.getMessage());
			Utils.Loge("Alarm Receiver", "Alarm Receiver Error:-" + e.getLocalizedMessage());
		}

		// Book id, base directory and app name are written into the static PapyrusConst fields
		// before DBProcessor is created and before the notification title is taken from APP_NAME;
		// a plus sign in the stored book name becomes a space, so "My+Book" shows as "My Book".
		instanceId = MA10.getInstanceId(context);
		PapyrusConst.CURRENT_BOOK_ID = MA10.getBookId(context);
		PapyrusConst.PAPYRUS_BASE_DIRECTORY = MA10.getFromStoredBaseDirPref(context);
		PapyrusConst.APP_NAME = MA10.getBookName(context).replace("+", " ");

		DBProcessor localDB = new DBProcessor(context, 1);
		Utils.Logv("instanceId", "instanceId_onreboot : " + instanceId);
		File dbfilepath = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/" + "PapertrellExtras.sqlite");
		Utils.Logv("dbfilepath", "dbfilepath " + dbfilepath);
		Utils.Logv("Alarm_receiver", "Alarm_receiver : dbfile" + dbfilepath);

		// Hyphens are stripped from the instance id to form the table name, so "ab-12" gives
		// MA10_ab12, while a null id leaves just MA10_.
		MA10_TABLE_NAME = "MA10_" + (null != instanceId ? TextUtils.replaceWith(instanceId, "-", "") : "");
		// quotes doubled so the id stays inside its SQL string literal
		String escapedId = id != null ? id.replace("'", "''") : null;
		String queryString = "select * from " + "'" + MA10_TABLE_NAME + "'" + " where Id= '" + escapedId + "'";
		Utils.Logv("Alarm_receiver", "Alarm_receiver " + queryString);
		Cursor cursor = localDB.executeQuery(queryString);
		String title = "";
		String status = "";
		String internalLink = "";
		// Only the first matching row is used; when one is found, its URI-encoded title replaces
		// the description from the extras, so "Tea%20time" is shown as "Tea time", and the encoded
		// internal link is decoded the same way.
		if (cursor != null && cursor.moveToFirst()) {
			Utils.Logv("Alarm_receiver", "Alarm_receiver_status " + cursor.getCount());
			cursor.getString(cursor.getColumnIndex("Type"));
			status = cursor.getString(cursor.getColumnIndex("Status"));
			String encodedPapertrellInternalLink = cursor.getString(cursor.getColumnIndex("PapertrellInternalLink"));
			title = cursor.getString(cursor.getColumnIndex("Title"));
			title = Uri.decode(title);
			description = title;
			internalLink = Uri.decode(encodedPapertrellInternalLink);
			if (cursor != null) {
				cursor.close();
			}
		}

		Utils.Logv("Alarm_receiver ", "INTERNAL LINK IS :- > " + internalLink);
		// The update runs only when the stored status parses to 1 and Ma10IntentService has no
		// timer mapped to this id; an empty status, as when no row was found, skips it.
		if (!android.text.TextUtils.isEmpty(status) && (Integer.parseInt(status) == 1)) {

			if (!Ma10IntentService.mapRunningTimer.containsKey(id)) {

				localDB.executeDBManagement("update " + MA10_TABLE_NAME + " set Status=2,TimeRemaining='0'" + " WHERE Id=" + "'" + escapedId + "'");
			}
		}

		KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		// When the keyguard is showing, the notification carries a sound; otherwise it relies on
		// the default vibration alone.
		boolean isLocked = kgMgr.inKeyguardRestrictedInputMode();

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

		// An isElapsed value of 1 swaps the default alarm ringtone for the default notification
		// sound.
		if (isElapsed == 1) {
			alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		if (isLocked) {
			myNotification = new NotificationCompat.Builder(context, PapyrusConst.MISCELLANEOUS_CHANNEL_ID)
					.setContentTitle(PapyrusConst.APP_NAME)
					.setContentText(description)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.notif_icon)
					.setSound(alarmSound)
					.build();

		} else {
			myNotification = new NotificationCompat.Builder(context, PapyrusConst.MISCELLANEOUS_CHANNEL_ID)
					.setContentTitle(PapyrusConst.APP_NAME)
					.setContentText(description)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.notif_icon)
					.build();
		}

		Intent intent1 = new Intent();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> originalClass = (Class<? extends Activity>) Class.forName("net.dravafen.papertrell.bookshelf.BookStoreActivity");
			intent1 = new Intent(context, originalClass);

			// The decoded link is passed as a Uri under NAVIGATION_URL inside a bundle stored as
			// BundleExtra.
			if(!android.text.TextUtils.isEmpty(internalLink)){
				Bundle NavigationBundle = new Bundle();
				Uri NavigationUri = Uri.parse(internalLink);
				NavigationBundle.putParcelable("NAVIGATION_URL", NavigationUri);
				intent1.putExtra("BundleExtra", NavigationBundle);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The request code follows the notification id and the extras are updated, so each alarm
		// opens its own link.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, MY_NOTIFICATION_ID, intent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		myNotification.contentIntent = pendingNotificationIntent;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Post-increment: this notification uses the current id and the next alarm gets the id one
		// higher.
		notificationManager.notify(MY_NOTIFICATION_ID++, myNotification);

		// Broadcasts event type 6 with the alarm id on the timer receiver action.
		Intent intentupdate = new Intent("net.dravafen.papertrell.timer.receiver");
		intentupdate.putExtra("eventtype", 6);
		intentupdate.putExtra("id", id);
		context.sendBroadcast(intentupdate);

		Intent myIntent = new Intent(context, Ma10StopAlarmDialog.class);
		myIntent.putExtra("description", description);
		myIntent.putExtra("interval", interval);
		myIntent.putExtra("type", type);
		myIntent.putExtra("millis", stopMillis);
		// NEW_TASK is required because a receiver's context is not an Activity.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}

}
