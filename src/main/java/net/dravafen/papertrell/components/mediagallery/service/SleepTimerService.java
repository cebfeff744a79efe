/*
 * Runs a foreground service that arms or disarms one sleep-timer alarm and stops audio playback
 * when that alarm fires. A start command with SET_TIMER true schedules a broadcast to
 * SleepTimerReceiver under the REQ_CODE request code. Any other start, including a null intent,
 * cancels the alarm for that code. The timer length is saved under MG03.TIMER_PREF while the alarm
 * is armed, and cancelling clears that preferences file.
 */
package net.dravafen.papertrell.components.mediagallery.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.MG03;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;

public class SleepTimerService extends Service {

    SleepTimerReceiver alarm;

    @Override
    public void onCreate() {
        super.onCreate();

        // Id in 1..10000 taken from the clock; a foreground notification id must not be 0.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
        // Android 8 and later show a notification only on a channel the app has created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    PapyrusConst.MISCELLANEOUS_CHANNEL_ID, getString(R.string.mg_timer_channel_name), NotificationManager.IMPORTANCE_LOW));

        // API 26 to 33 start in the foreground with a plain channel notification, and above 33 the
        // media-playback service type is passed as well; below 26 the service is not made
        // foreground.
        if (Build.VERSION. SDK_INT <= 33 && Build.VERSION.SDK_INT >= 26) {
            Notification notification = new Notification.Builder(SleepTimerService.this).
                    setChannelId(PapyrusConst.MISCELLANEOUS_CHANNEL_ID).build();
            startForeground(notificationId, notification);

        } else if (Build.VERSION.SDK_INT > 33) {
                startForeground(notificationId,
                            new Notification.Builder(this, PapyrusConst.MISCELLANEOUS_CHANNEL_ID )
                                    .setChannelId(PapyrusConst.MISCELLANEOUS_CHANNEL_ID).build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }

        alarm = new SleepTimerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts this sticky service, and that case
        // falls through to cancelling request code 0.
        if (intent!= null && intent.getBooleanExtra("SET_TIMER", false)) {
            setAlarm(this, intent.getIntExtra("REQ_CODE",0));
        } else  {
            int req_code = (intent != null) ? intent.getIntExtra("REQ_CODE",0) : 0;
            cancelAlarm(this, req_code);
        }
        return START_STICKY;
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds, so both constants are added as milliseconds: a
     * start of 1,000,000 plus a timer of 600,000 fires at 1,600,000, ten minutes later.
     */
    public void setAlarm(Context context, int reqCode) {
        long timeSeconds = PlayerConstants.SLEEP_TIMER_TIME;

        AlarmManager alarmManager =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent receiverIntent = new Intent(context, SleepTimerReceiver.class);
        // The request code and the receiver class identify the alarm, so cancelAlarm must pass the
        // same reqCode to reach it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode,  receiverIntent, PendingIntent.FLAG_IMMUTABLE );

        // From API 19, set is inexact, so the stop can come somewhat later than the computed time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, PlayerConstants.SLEEP_TIMER_START_TIME +  timeSeconds , pendingIntent);

        SharedPreferences.Editor timerPref = getSharedPreferences(MG03.TIMER_PREF, MODE_PRIVATE).edit();
        timerPref.putLong(MG03.TIMER_PREF, timeSeconds);
        timerPref.apply();

    }

    public void cancelAlarm(Context context, int reqCode) {
        Intent intentToCancel = new Intent(context, SleepTimerReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, intentToCancel,PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        SharedPreferences.Editor timerPref = getSharedPreferences(MG03.TIMER_PREF, MODE_PRIVATE).edit();
        // clear removes every key in that preferences file, not only the timer length.
        timerPref.clear();
        timerPref.apply();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    public static class SleepTimerReceiver extends WakefulBroadcastReceiver {

        @SuppressLint("WakelockTimeout")
        @Override
        public void onReceive(Context context, Intent intent) {

            PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
            // A partial wake lock keeps the CPU awake until stopping finishes, and it is released
            // right after.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"");
            wakeLock.acquire();

            // Stops playback and shows a toast only if audio is playing; otherwise the alarm has
            // no effect.
            if(SongService.isPlaying()) {
                SongServiceManager.stopService();
                Toast.makeText(context, "Audio stopped!!!", Toast.LENGTH_SHORT).show();
            }

            wakeLock.release();
        }
    }
}
