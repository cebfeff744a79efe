/*
 * Keeps one looping MediaPlayer for as long as the service is started. onStartCommand creates the
 * player only when none exists, startPlayer picks a system default sound and starts it, and
 * onDestroy stops and releases it. Stopping the service is therefore the only way to end the
 * sound.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import net.dravafen.papertrell.utils.Utils;

/**
 * Plays the alarm sound in a loop while the "Time is up" screen is shown. Ma10StopAlarmDialog
 * starts it and stops it; stopping the service silences the sound.
 */
public class AlarmPlayerService extends Service {

    private static final String TAG = "AlarmPlayerService";
    /**
     * Non-null only while a player has been prepared and started; onStartCommand and onDestroy
     * both test it.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while the sound is already playing changes nothing.
        if (mediaPlayer == null) {
            startPlayer();
        }
        // If the system kills the process, the service is not recreated, so the alarm does not
        // restart on its own.
        return START_NOT_STICKY;
    }

    /**
     * Uses the device's alarm sound, or the notification or ringtone sound when no alarm sound is
     * set, and loops it until the service is stopped.
     */
    private void startPlayer() {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (soundUri == null)
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri == null)
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // With no default sound at all nothing plays and mediaPlayer stays null, so a later start
        // tries again.
        if (soundUri == null)
            return;

        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, soundUri);
            player.setLooping(true);
            // prepare is synchronous, so start can follow at once on this thread.
            player.prepare();
            player.start();
            // Stored only after start has succeeded; on any failure the local player is released
            // and the field stays null.
            mediaPlayer = player;
        } catch (Exception e) {
            Utils.Loge(TAG, "Unable to play the alarm sound: " + e.getMessage());
            player.release();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // the player was not started; nothing to stop
            }
            // Cleared after release so the released player is never used again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
