/*
 * Wraps one MediaPlayer that every video player shares. A player first publishes the url, loop
 * flag and headers in the static fields, then calls prepare. The media player's callbacks land on
 * this object, which records readiness and re-posts each event to the main thread. There the event
 * goes to whichever player JZVideoPlayerManager.getCurrentJzvd returns at that moment. The texture
 * view and its surface are static, so a player moving in or out of full screen can take the
 * picture with it.
 */
package net.dravafen.papertrell.components.mediagallery.vidplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.util.Map;

import net.dravafen.papertrell.utils.Utils;

/**
 * The one media player all video players share, with the texture view it draws into. Its events
 * go to the current player (JZVideoPlayerManager.getCurrentJzvd) on the main thread.
 */
public class JZMediaManager implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private static final String TAG = "JZMediaManager";

    /**
     * Inputs of prepare, written by JZVideoPlayer just before each call and read only at the
     * moment of that call.
     */
    public static String CURRENT_PLAYING_URL;
    public static boolean CURRENT_PLING_LOOP;
    public static Map<String, String> MAP_HEADER_DATA;

    /**
     * The view the video is drawn into. JZVideoPlayer creates it and moves it between containers.
     */
    public static TextureView textureView;
    /**
     * The texture kept from the first available surface, and the Surface built on it.
     * JZVideoPlayer clears them when playback ends or when a new texture view is made.
     */
    public static SurfaceTexture savedSurfaceTexture;
    public static Surface surface;

    /**
     * Created on first use by instance and never replaced.
     */
    private static JZMediaManager manager;

    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until the next release. It guards every call that MediaPlayer rejects
     * before preparation.
     */
    private boolean prepared;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static JZMediaManager instance() {
        if (manager == null) {
            manager = new JZMediaManager();
        }
        return manager;
    }

    /**
     * Opens CURRENT_PLAYING_URL (a local path or a web address) and prepares it; playback starts
     * when the player is told it is prepared.
     */
    public void prepare(Context context) {
        // Releasing first means there is never more than one media player, and prepared stays
        // false until the new one reports ready.
        releaseMediaPlayer();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Read at each prepare, so changing CURRENT_PLING_LOOP later does not affect a player
            // that is already open.
            mediaPlayer.setLooping(CURRENT_PLING_LOOP);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            String url = CURRENT_PLAYING_URL;
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                mediaPlayer.setDataSource(context, Uri.parse(url), MAP_HEADER_DATA);
            } else {
                mediaPlayer.setDataSource(url != null && url.startsWith("file://") ? Uri.parse(url).getPath() : url);
            }
            // If the texture view has no surface yet, onSurfaceTextureAvailable attaches one
            // later.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // Returns at once. onPrepared follows when the media is ready, or onError if it fails.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Utils.Loge(TAG, "cannot open " + CURRENT_PLAYING_URL, e);
            // A failure to open is reported to the current player through onError, the same way as
            // a playback error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void releaseMediaPlayer() {
        // prepared is cleared before release, so the static methods stop using the old player even
        // if release throws.
        prepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    public static void start() {
        MediaPlayer player = instance().mediaPlayer;
        if (player != null && instance().prepared) {
            player.start();
        }
    }

    public static void pause() {
        MediaPlayer player = instance().mediaPlayer;
        if (player != null && instance().prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public static boolean isPlaying() {
        MediaPlayer player = instance().mediaPlayer;
        return player != null && instance().prepared && player.isPlaying();
    }

    public static void seekTo(int position) {
        MediaPlayer player = instance().mediaPlayer;
        if (player != null && instance().prepared) {
            player.seekTo(position);
        }
    }

    /**
     * Position in milliseconds, 0 before the media is prepared.
     */
    public static int getCurrentPosition() {
        MediaPlayer player = instance().mediaPlayer;
        return (player != null && instance().prepared) ? player.getCurrentPosition() : 0;
    }

    /**
     * Length in milliseconds, 0 before the media is prepared.
     */
    public static int getDuration() {
        MediaPlayer player = instance().mediaPlayer;
        // A negative duration, reported when the length is unknown, is shown as 0.
        return (player != null && instance().prepared) ? Math.max(player.getDuration(), 0) : 0;
    }

    private interface PlayerEvent {
        void on(JZVideoPlayer player);
    }

    /**
     * Posting keeps view updates on the main thread. The player is looked up when the runnable
     * runs, so an event that arrives after the player was replaced goes to the new one, and is
     * dropped when there is none.
     */
    private void post(final PlayerEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JZVideoPlayer player = JZVideoPlayerManager.getCurrentJzvd();
                if (player != null) {
                    event.on(player);
                }
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before posting, so start and seekTo already take effect when the player's onPrepared
        // runs.
        prepared = true;
        post(new PlayerEvent() {
            @Override
            public void on(JZVideoPlayer player) {
                player.onPrepared();
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        post(new PlayerEvent() {
            @Override
            public void on(JZVideoPlayer player) {
                player.onAutoCompletion();
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {
        post(new PlayerEvent() {
            @Override
            public void on(JZVideoPlayer player) {
                player.setBufferProgress(percent);
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        post(new PlayerEvent() {
            @Override
            public void on(JZVideoPlayer player) {
                player.onSeekComplete();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        post(new PlayerEvent() {
            @Override
            public void on(JZVideoPlayer player) {
                player.onError(what, extra);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
        post(new PlayerEvent() {
            @Override
            public void on(JZVideoPlayer player) {
                player.onInfo(what, extra);
            }
        });
        // The player always receives the info, whatever this method returns.
        return false;
    }

    //region SurfaceTextureListener

    /**
     * The first surface is kept and handed to the media player; a texture view made later (e.g.
     * for full screen) takes the kept surface over, so the picture carries on.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (savedSurfaceTexture == null) {
            savedSurfaceTexture = surfaceTexture;
            surface = new Surface(surfaceTexture);
            // When prepare ran before the surface existed, the media player receives the surface
            // here.
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        } else if (textureView != null) {
            // A later view shows the kept texture instead of its own, so the same surface keeps
            // receiving frames.
            textureView.setSurfaceTexture(savedSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * The kept surface is not released with its view.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returns true, which lets the system release the texture, only after JZVideoPlayer has
        // cleared the kept one.
        return savedSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    //endregion SurfaceTextureListener
}
