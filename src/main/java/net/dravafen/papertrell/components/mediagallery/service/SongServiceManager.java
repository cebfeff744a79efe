/*
 * Coordinates audio playback by sending action intents ("PLAY", "SEEK_TO", "PAUSE",
 * "PLAYBACK_SPEED", "STOP") to SongService and set or cancel requests to SleepTimerService. It
 * keeps its own state in static fields and shares playback state through PlayerConstants: the
 * current song, its index in SONGS_ALBUM_LIST, and the paused, playing and running flags. The
 * goAhead flag gates seekTo, playNext and playPrev; playSong clears it, and it is set back to true
 * by getAbsolutePath on a missing file, by out-of-range navigation, or by onServiceDestroyed.
 * getInstance must run first, because most methods use the stored context. Progress and state are
 * reported back through an optional UiUpdateListener.
 */
package net.dravafen.papertrell.components.mediagallery.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.MG03;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.components.mediagallery.receiver.NotificationHandler;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.utils.Utils;

public class SongServiceManager
{
    /**
     * Callbacks the player screen registers to receive the current song, the play or pause state
     * and the seek position; only one listener is held at a time.
     */
    public interface UiUpdateListener
    {
        void updateUiData(ContentData data);

        void setPlayPauseState(boolean playing);

        void setSeekData(int currentPosition, int totalDuration);

        void finishActivity();
    }

    private static Context mContext;
    /**
     * Gate against overlapping requests: seekTo, playNext and playPrev do nothing while it is
     * false.
     */
    public static boolean goAhead = true;
    /**
     * Captured in mediaPlayerStarted and used by clearNotification to tear down the playback
     * notification.
     */
    static NotificationHandler notifHandler;
    private static boolean isEncrypted;
    private static UiUpdateListener uiUpdateListener;
    private static SongServiceManager songServiceManager;

    private SongServiceManager(Context mContext)
    {
        SongServiceManager.mContext = mContext;
    }

    /**
     * Later calls keep the same instance but replace the stored context with the new one, so the
     * most recent caller's context is used for every later intent.
     */
    public static SongServiceManager getInstance(Context context)
    {
        if (songServiceManager != null)
            mContext = context;
        else
            songServiceManager = new SongServiceManager(context);

        return songServiceManager;
    }

    public static boolean isEncrypted()
    {
        return isEncrypted;
    }

    public static void setEncrypted(boolean isEncrytped)
    {
        SongServiceManager.isEncrypted = isEncrytped;
    }

    public void setUiUpdateListener(UiUpdateListener uiUpdateListener)
    {
        SongServiceManager.uiUpdateListener = uiUpdateListener;
    }

    /**
     * Stop and pause are handled the same way: both send "PAUSE", not "STOP", and return false.
     * Otherwise, if a current song exists, a progress of -1 restarts it through playSong; any
     * other value seeks to that position. For example, (false, false, true, 30000) calls
     * seekTo(30000, true, CURRENT_SONG) and returns true.
     */
    public static boolean playPauseEvent(boolean stop, boolean pause, boolean resume, int progress)
    {
        if (stop || pause)
        {
            // The UI is told the player is paused even when no PAUSE intent is sent because the
            // service is not running.
            if (PlayerConstants.SERVICE_RUNNING && mContext != null)
            {
                //Context#startForegroundService()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // From Android O, a service started from the background must be started with
                    // startForegroundService and must then call startForeground itself.
                    mContext.startForegroundService(new Intent(mContext, SongService.class).setAction("PAUSE"));
                }
                else
                {
                    mContext.startService(new Intent(mContext, SongService.class).setAction("PAUSE"));
                }
            }

            if (uiUpdateListener != null)
                uiUpdateListener.setPlayPauseState(false);

            return false;
        }
        else if (PlayerConstants.CURRENT_SONG != null)
        {
            if (progress != -1)
                seekTo(progress, resume, PlayerConstants.CURRENT_SONG);
            else
                playSong(PlayerConstants.CURRENT_SONG, PlayerConstants.SONG_NUMBER);

            return true;
        }

        return false;
    }

    public static void playSong(ContentData song, int songIndex)
    {
        // Cleared even when no playback starts. A missing file resets it through getAbsolutePath,
        // but a null song or null context leaves it false.
        goAhead = false;

        if (song != null)
        {
            if (mContext != null)
            {
                final String path = getAbsolutePath(song);
                if (!TextUtils.isEmpty(path))
                {
                    // Shared state is updated before the intent is sent, so code that reads
                    // PlayerConstants already sees the new song while the service is still
                    // handling PLAY.
                    PlayerConstants.SONG_NUMBER = songIndex;
                    PlayerConstants.CURRENT_SONG = song;
                    PlayerConstants.MANUALLY_PAUSED = false;
                    // The intent is built and sent on a separate short-lived thread rather than
                    // the caller's thread.
                    Thread playSngThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Intent serviceIntent = new Intent(mContext, SongService.class);
                            serviceIntent.setAction("PLAY");
                            serviceIntent.putExtra("songPath", path);
                            serviceIntent.putExtra("artistName", song.subcaption);
                            serviceIntent.putExtra("chapter", song.caption);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                //Context#startForegroundService()
                                mContext.startForegroundService(serviceIntent);
                            }
                            else
                            {
                                mContext.startService(serviceIntent);
                            }
                        }
                    });
                    playSngThread.start();
                }
                else
                {
                    // The file is not available, so playback is paused and the notification is
                    // removed. The caller has already been shown a toast by getAbsolutePath.
                    clearNotification();
                }
                // Runs whether or not a path was found, so the screen still shows the chosen song
                // even when it could not be played.
                if (uiUpdateListener != null)
                    uiUpdateListener.updateUiData(song);
            }
        }
    }

    /**
     * Unlike playSong, this runs only when goAhead is true and checks the path for null rather
     * than for emptiness. The service receives the target position in "PROGRESS" and whether to
     * resume in "resume".
     */
    private static void seekTo(final int progress, final boolean resume, ContentData song)
    {
        if (goAhead)
        {
            goAhead = false;
            if (song != null)
            {
                if (mContext != null)
                {
                    final String path = getAbsolutePath(song);
                    if (path != null)
                    {
                        PlayerConstants.CURRENT_SONG = song;
                        PlayerConstants.MANUALLY_PAUSED = false;
                        Thread playSngThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Intent serviceIntent = new Intent(mContext, SongService.class);
                                serviceIntent.setAction("SEEK_TO");
                                serviceIntent.putExtra("songPath", path);
                                serviceIntent.putExtra("artistName", song.subcaption);
                                serviceIntent.putExtra("chapter", song.caption);
                                serviceIntent.putExtra("PROGRESS", progress);
                                if (resume)
                                    serviceIntent.putExtra("resume", true);
                                else
                                    serviceIntent.putExtra("resume", false);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    //Context#startForegroundService()
                                    mContext.startForegroundService(serviceIntent);
                                }
                                else
                                {
                                    mContext.startService(serviceIntent);
                                }
                            }
                        });
                        playSngThread.start();
                        if (uiUpdateListener != null)
                            uiUpdateListener.updateUiData(song);
                    }
                    else
                    {
                        clearNotification();
                    }
                }
            }
        }
    }

    /**
     * Moves one step forward in SONGS_ALBUM_LIST. With SONG_NUMBER 2 and three songs, index 3 is
     * out of range, so playback is paused instead.
     */
    public static void playNext()
    {
        if (goAhead)
        {
            goAhead = false;
            int songIndex = PlayerConstants.SONG_NUMBER + 1;
            //To check if we are inside the bounds of the album songs list
            if (songIndex > -1 && songIndex < PlayerConstants.SONGS_ALBUM_LIST.size())
                playSong(PlayerConstants.SONGS_ALBUM_LIST.get(songIndex), songIndex);
            else
            {
                // Reset before pausing so that later navigation is not blocked after reaching the
                // end of the list.
                goAhead = true;
                //Pause playback when the end of the list is reached
                playPauseEvent(false, true, false, -1);
            }
        }
    }

    /**
     * Moves one step back. At SONG_NUMBER 0 the index becomes -1, so playback is paused instead.
     */
    public static void playPrev()
    {
        if (goAhead)
        {
            goAhead = false;
            int songIndex = PlayerConstants.SONG_NUMBER - 1;
            //To check if we are inside the bounds of the album songs list
            if (songIndex > -1 && songIndex < PlayerConstants.SONGS_ALBUM_LIST.size())
                playSong(PlayerConstants.SONGS_ALBUM_LIST.get(songIndex), songIndex);
            else
            {
                goAhead = true;
                //Pause playback when the start of the list is reached
                playPauseEvent(false, true, false, -1);
            }
        }
    }

    /**
     * Acts only on API levels above 22 and only while the service reports that it is playing. The
     * intent carries no speed value.
     */
    public static void changePlaybackSpeed()
    {
        if (PapyrusConst.DEVICE_API_LEVEL > 22)
        {
            if (SongService.isPlaying())
            {
                //Context#startForegroundService()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    mContext.startForegroundService(new Intent(mContext, SongService.class).setAction("PLAYBACK_SPEED"));
                }
                else
                {
                    mContext.startService(new Intent(mContext, SongService.class).setAction("PLAYBACK_SPEED"));
                }
            }
        }
    }

    /**
     * The direction is matched against the localized forward and rewind strings. A jump that would
     * pass the duration or fall to zero or below leaves the position unchanged. For example, at
     * position 10 with backwardTime 15, 10 - 15 = -5, so the seek goes to 10. Any other string
     * also re-seeks to the current position, always without resume.
     */
    public static void forwardBackward(String fw)
    {
        int targetPosition = SongService.getCurrPos();
        if (fw.equalsIgnoreCase(mContext.getResources().getString(R.string.forward)))
        {
            if ((targetPosition + PlayerConstants.forwardTime) <= SongService.getDur())
                targetPosition = targetPosition + PlayerConstants.forwardTime;
        }
        else if (fw.equalsIgnoreCase((mContext.getResources().getString(R.string.rewind))))
        {
            if ((targetPosition - PlayerConstants.backwardTime) > 0)
                targetPosition = targetPosition - PlayerConstants.backwardTime;
        }
        SongServiceManager.seekTo(targetPosition, false, PlayerConstants.CURRENT_SONG);
    }

    /**
     * The notification handler is stored even if the player turns out not to be playing; only a
     * playing player sets SONG_PLAYING and pushes its position and duration to the UI.
     */
    public static void mediaPlayerStarted(MediaPlayer mediaPlayer, NotificationHandler mNotifHandler)
    {
        notifHandler = mNotifHandler;

        //To reflect the UI change when the song is playing
        if (!mediaPlayer.isPlaying())
            return;

        PlayerConstants.SONG_PLAYING = true;

        if (uiUpdateListener != null)
            uiUpdateListener.setSeekData(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
    }

    /**
     * Uses plain startService on every API level, unlike the play and pause paths.
     */
    public static void stopService()
    {
        if (mContext != null)
            mContext.startService(new Intent(mContext, SongService.class).setAction("STOP"));
        if (uiUpdateListener != null)
            uiUpdateListener.setPlayPauseState(false);
    }

    /**
     * Same as stopService() but sends through the given context instead of the stored one.
     */
    public static void stopService(Context context)
    {
        if (context != null)
            context.startService(new Intent(context, SongService.class).setAction("STOP"));
        if (uiUpdateListener != null)
            uiUpdateListener.setPlayPauseState(false);
    }

    /**
     * Resets the gate and the shared playback flags, and clears BOOK_TITLE to an empty string.
     */
    public static void onServiceDestroyed()
    {
        goAhead = true;
        MG03.BOOK_TITLE = "";
        PlayerConstants.SERVICE_RUNNING = false;
        PlayerConstants.SONG_PLAYING = false;
        PlayerConstants.MANUALLY_PAUSED = false;
    }

    /**
     * Checks SDCARDPathUser first, then SDCARDPath. A copy counts only if the file exists and the
     * song is marked DOWNLOAD_COMPLETED. Prefix and url are joined by plain concatenation, so any
     * separator must come from one of them. On failure it shows a toast, reopens the goAhead gate
     * and returns null.
     */
    public static String getAbsolutePath(ContentData song)
    {
        String absolutePath = null;
        if (new File(PlayerConstants.SDCARDPathUser + song.url).exists() && song.downloadingStatus == ContentData.DOWNLOAD_COMPLETED)
            absolutePath = PlayerConstants.SDCARDPathUser + song.url;
        else if (new File(PlayerConstants.SDCARDPath + song.url).exists() && song.downloadingStatus == ContentData.DOWNLOAD_COMPLETED)
            absolutePath = PlayerConstants.SDCARDPath + song.url;
        else
        {
            Utils.showToast(mContext, "The chapter needs to be downloaded");
            goAhead = true;
        }
        return absolutePath;
    }

    /**
     * A positive SLEEP_TIMER_TIME records the start time in milliseconds and asks
     * SleepTimerService to set the timer; zero or less cancels it.
     */
    public static void setSleepTimer()
    {
        if (PlayerConstants.SLEEP_TIMER_TIME > 0)
        {
            PlayerConstants.SLEEP_TIMER_START_TIME = System.currentTimeMillis();

            Intent serviceIntent = new Intent(mContext, SleepTimerService.class);
            serviceIntent.putExtra("SET_TIMER", true);
            serviceIntent.putExtra("REQ_CODE", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                //Context#startForegroundService()
                mContext.startForegroundService(serviceIntent);
            }
            else
            {
                mContext.startService(serviceIntent);
            }
        }
        else
            cancelSleepTimer();
    }

    /**
     * Sends SET_TIMER false with the same REQ_CODE 0 that setSleepTimer uses, through plain
     * startService.
     */
    private static void cancelSleepTimer()
    {
        Intent serviceIntent = new Intent(mContext, SleepTimerService.class);
        serviceIntent.putExtra("SET_TIMER", false);
        serviceIntent.putExtra("REQ_CODE", 0);
        mContext.startService(serviceIntent);
    }

    /**
     * Pauses through playPauseEvent first, which also updates the UI, then removes the
     * notification if a handler has been captured.
     */
    private static void clearNotification()
    {
        playPauseEvent(false, true, false, -1);
        if (notifHandler != null)
            notifHandler.onServiceDestroy();
    }
}
