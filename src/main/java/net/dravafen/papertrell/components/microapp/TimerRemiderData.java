package net.dravafen.papertrell.components.microapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import java.io.IOException;

import net.dravafen.papertrell.utils.Utils;

public class TimerRemiderData {

    private String Id;
    private String timerReminderTitle;
    private String timerReminderInterval;
    private String startTime;
    private String endTime;
    private String type;
    private String papertrellInternalLink;
    private String eventIdentifier;
    private int status;
    private long timeRemaining;
    private Vibrator vibrator;
    /**
     * Waits 0 ms, vibrates for 200 ms and pauses for 500 ms; with repeat index 0 the pattern loops
     * from the start.
     */
    private final long[] vibratorPattern = {0, 200, 500};
    /**
     * These codes match the Status values Ma10IntentService writes: '0' on pause and '2' on
     * finish.
     */
    public static final int STATUS_STOP = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_COMPLETED = 2;
    /**
     * Placeholders that stay until setAlarmDate and setAlarmTime are called.
     */
    private String alarmDate = "00/00/00";
    private String alarmTime = "00:00:00";
    private boolean isPaused = false;


    /**
     * Only stores the values; the alarm date and time, the pause flag and the context start at
     * their defaults.
     */
    public TimerRemiderData(String id, String timerReminderTitle, String timerReminderInterval, String startTime, String endTime, String type, String papertrellInternalLink, String eventIdentifier, int status, long timeRemaining) {
        this.Id = id;
        this.timerReminderTitle = timerReminderTitle;
        this.timerReminderInterval = timerReminderInterval;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        this.papertrellInternalLink = papertrellInternalLink;
        this.eventIdentifier = eventIdentifier;
        this.status = status;
        this.timeRemaining = timeRemaining;

    }

    public String getId() {
        return Id;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTimerReminderTitle() {
        return timerReminderTitle;
    }

    public String getTimerReminderInterval() {
        return timerReminderInterval;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getType() {
        return type;
    }

    public String getPapertrellInternalLink() {
        return papertrellInternalLink;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setTimerReminderInterval(String timerReminderInterval) {
        this.timerReminderInterval = timerReminderInterval;
    }
    public long getTimeRemaining() {
        return timeRemaining;
    }

    public void setTimeRemaining(long timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public void setAlarmDate(String alarmDate) {

        this.alarmDate = alarmDate;
    }

    public String getAlarmDate() {
        return alarmDate;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getAlarmTime() {
        return alarmTime;
    }
    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }
    public boolean isPaused() {
        return isPaused;
    }
    /**
     * Must be set through setContext before startAlarm; startAlarm returns at once while it is
     * null.
     */
    Context mContext;

    MediaPlayer mMediaPlayer;

    PowerManager mPowerManager;

    AudioManager mAudioManager;

    PowerManager.WakeLock mWakeLock;

    /**
     * Each resource is null-checked, so this can be called before or without startAlarm; the wake
     * lock is released only while it is held.
     */
    public void stopAlarm() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    public void startAlarm(String Id) {

        if (mContext == null) {
            return;
        }
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it on briefly after release; it has no timeout and is held until stopAlarm.
        mPowerManager = (PowerManager) mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP), "Time is up");
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        showAlarmFinishedNotification();

        // Fall back from alarm to notification to ringtone sound
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mContext.getApplicationContext(), alert);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException a) {
        }

        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // At zero alarm volume the player is never prepared or started, so the notification and
        // the vibration are all that remain.
        int mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        if (mVolume != 0) {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Loops until stopAlarm stops it.
            mMediaPlayer.setLooping(true);
            try {
                mMediaPlayer.prepare();
            } catch (IllegalStateException | IOException e) {

            }
            mMediaPlayer.start();
        }

        try {
            // Any failure is ignored so the broadcast below still goes out.
            vibrator = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibratorPattern, 0);
        } catch (Exception e) {

        }

        // The event type here is the String "eventfinish", not one of Ma10IntentService's int
        // EVENT_TYPE codes.
        Intent mIntent = new Intent(Ma10IntentService.INTENT_COUNT_DOWN);
        mIntent.putExtra(Ma10IntentService.EXTRA_TIMER_ID, Id);
        mIntent.putExtra(Ma10IntentService.EXTRA_EVENT_TYPE, "eventfinish");
        mContext.sendBroadcast(mIntent);

    }

    private void showAlarmFinishedNotification() {

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ticker text is a fixed prefix plus this record's title, timestamped with the current
        // time.
        Notification notification = new Notification(R.drawable.icon, "Kitchen Companion - " + this.getTimerReminderTitle(), java.lang.System.currentTimeMillis());

        Intent notificationIntent = new Intent(mContext, MA10.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= 0x10;

        // Every alarm uses notification id 1, so a new alarm replaces the previous notification.
        mNotificationManager.notify(1, notification);
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    private AlarmManager alarmMgr;

    /**
     * interval, in ms, sets the delay; interval2 is the display text sent as the "interval" extra;
     * isElapsed travels as the int 1 or 0.
     */
    public void setTimerAlarm(boolean isElapsed,final String id, long interval, Context context, String description, String interval2, String type) {
        Utils.Logv("firstTime","firstTime_setAlarmm");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentTimerAlarm = new Intent(context, AlarmReceiver.class);
        intentTimerAlarm.putExtra("description",description);
        intentTimerAlarm.putExtra("Id",id);
        intentTimerAlarm.putExtra("interval",interval2);
        intentTimerAlarm.putExtra("type",type);
        intentTimerAlarm.putExtra("millis",0);
        intentTimerAlarm.putExtra("isElapsed", isElapsed ? 1 : 0);
        // Intents that differ only in extras count as the same PendingIntent, so this per-id Uri
        // keeps each timer's alarm separate and lets stopTimerAlarm match it.
        intentTimerAlarm.setData(Uri.parse("myalarms://"+id));
        // Without an update flag, an existing PendingIntent for this id is reused with its earlier
        // extras, and set() then replaces that alarm's trigger time.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentTimerAlarm,PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the alarm goes off
        // after interval ms.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+interval,alarmIntent);
    }

    /**
     * Matching ignores extras, so rebuilding only the component and the data Uri is enough to
     * cancel the alarm set for the same id.
     */
    public void stopTimerAlarm(final String id, Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentTimerAlarm = new Intent(context, AlarmReceiver.class);
        intentTimerAlarm.setData(Uri.parse("myalarms://"+id));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentTimerAlarm, PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(alarmIntent);
    }
}
