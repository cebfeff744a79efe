/*
 * Drives the shared JZMediaManager from a view. A start click runs startVideo, which publishes the
 * url to JZMediaManager, moves to PREPARING and registers this player as the first floor. The
 * prepared event then seeks, starts playback and moves to PLAYING. currentState decides what
 * clicks, media events and the progress timer do, and each state method starts or stops the timer.
 * Full screen is a second player, added to the activity's content view under FULLSCREEN_ID and
 * registered as the second floor, which takes over the same texture view and state until backPress
 * undoes it.
 */
package net.dravafen.papertrell.components.mediagallery.vidplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.utils.Utils;

/**
 * Base of the video player view: a surface for the video, a start button, a top and a bottom bar
 * (time, seek bar, duration, full screen), the playback states, the progress clock, full screen
 * and the seek / volume / brightness gestures of the full screen player. The overlays, the control
 * layout and the download controls belong to the subclass (getLayoutId and the on* hooks).
 * <p>
 * The video the player is for is set up before the view is made: mContentData (caption,
 * thumbnail, downloadUrl), downloadURL, videoLocalPath, filePathKey (the key of its download
 * state), playerClass (the class full screen players are made of) and finishActivity (close the
 * activity when a full screen opened with startFullscreen is left).
 */
public abstract class JZVideoPlayer extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    public static final String TAG = "JZVideoPlayer";

    /**
     * currentScreen takes one of these values. onAutoCompletion, onCompletion and backPress treat
     * TINY like FULLSCREEN, while the drag gestures work only in FULLSCREEN.
     */
    public static final int SCREEN_LAYOUT_NORMAL = 0;
    public static final int SCREEN_LAYOUT_LIST = 1;
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;
    public static final int SCREEN_WINDOW_TINY = 3;

    /**
     * currentState starts at -1, which is none of these, until setUp sets NORMAL. The timer
     * updates the bar only in PLAYING, PAUSE and PLAYING_BUFFERING_START.
     */
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PREPARING_CHANGING_URL = 2;
    public static final int CURRENT_STATE_PLAYING = 3;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 4;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    /**
     * User action codes passed to onEvent.
     */
    public static final int ON_CLICK_START_ICON = 0;
    public static final int ON_CLICK_RESUME = 1;
    public static final int ON_CLICK_PAUSE = 2;
    public static final int ON_ENTER_FULLSCREEN = 3;
    public static final int ON_QUIT_FULLSCREEN = 4;
    public static final int ON_AUTO_COMPLETE = 5;
    public static final int ON_SEEK_POSITION = 6;

    /**
     * Map key that startFullscreen uses for its single url.
     */
    public static final String URL_KEY_DEFAULT = "URL_KEY_DEFAULT";

    /**
     * View id of the full screen player in the activity's content view, used to find and remove
     * it. Adding a new one always removes the previous one first, so there is at most one.
     */
    private static final int FULLSCREEN_ID = 0x0000F55A;
    /**
     * Drag distance in pixels before a touch on the video counts as a gesture.
     */
    private static final int THRESHOLD = 80;

    /**
     * The video this player is for; see the class comment.
     */
    public static ContentData mContentData;
    public static String filePathKey;
    public static String downloadURL;
    public static String videoLocalPath;
    @SuppressWarnings("rawtypes")
    public static Class playerClass;
    public static boolean finishActivity;

    /**
     * Set once the user agreed to play over mobile data.
     */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;

    /**
     * Time of the last full screen switch. backPress returns false within 300 ms of it, so a Back
     * that arrives during a switch is not acted on.
     */
    private static long CLICK_QUIT_FULLSCREEN_TIME = 0;

    /**
     * Pauses on a lasting loss of audio focus.
     */
    public static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Both lasting and transient losses pause, but only a player in PLAYING. Nothing here
            // resumes when focus comes back.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                JZVideoPlayer player = JZVideoPlayerManager.getCurrentJzvd();
                if (player != null && player.currentState == CURRENT_STATE_PLAYING) {
                    JZMediaManager.pause();
                    player.onStatePause();
                }
            }
        }
    };

    /**
     * -1 until setUp runs.
     */
    public int currentState = -1;
    public int currentScreen = -1;
    @SuppressWarnings("rawtypes")
    public LinkedHashMap urlMap;
    public int currentUrlMapIndex = 0;
    /**
     * Copied into JZMediaManager.CURRENT_PLING_LOOP when a video is opened, so a change applies
     * from the next start.
     */
    public boolean loop = false;
    /**
     * setUp clears these. They are sent as request headers only for http and https urls.
     */
    public Map<String, String> headData;
    /**
     * True for a web address played without download; only then may a missing local file play.
     */
    public boolean isStream;
    /**
     * The extra objects of setUp (the title first).
     */
    protected Object[] objects;
    /**
     * Milliseconds to seek to once prepared. onPrepared applies the value and resets it to 0, so 0
     * means start at the beginning.
     */
    protected int seekToInAdvance = 0;
    /**
     * Leave the activity when this full screen player is closed.
     */
    protected boolean finishOnExit;

    /**
     * These are found by id in init, so the subclass layout must contain every one of these ids.
     */
    public ImageView startButton;
    public ImageView fullscreenButton;
    public SeekBar progressBar;
    public TextView currentTimeTextView, totalTimeTextView;
    public ViewGroup textureViewContainer;
    public ViewGroup topContainer, bottomContainer;

    protected int mScreenWidth;
    protected int mScreenHeight;
    protected AudioManager mAudioManager;
    protected Timer UPDATE_PROGRESS_TIMER;
    /**
     * True while a finger is on the seek bar or the video, so the timer leaves the bar where the
     * finger put it.
     */
    protected boolean mTouchingProgressBar;
    /**
     * Where the current touch on the video went down.
     */
    protected float mDownX;
    protected float mDownY;
    /**
     * At most one of these becomes true per drag. onTouch chooses it once the drag passes
     * THRESHOLD.
     */
    protected boolean mChangeVolume;
    protected boolean mChangePosition;
    protected boolean mChangeBrightness;
    /**
     * Position, volume and brightness when the gesture began; the drag is measured from these
     * values.
     */
    protected int mGestureDownPosition;
    protected int mGestureDownVolume;
    protected float mGestureDownBrightness;
    /**
     * Target of a seek drag, applied on ACTION_UP.
     */
    protected int mSeekTimePosition;

    public JZVideoPlayer(Context context) {
        super(context);
        // init runs in the superclass part of construction, before the subclass's own fields are
        // assigned, so getLayoutId must not depend on them.
        init(context);
    }

    public JZVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = (ImageView) findViewById(R.id.start);
        fullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        progressBar = (SeekBar) findViewById(R.id.bottom_seek_progress);
        currentTimeTextView = (TextView) findViewById(R.id.current);
        totalTimeTextView = (TextView) findViewById(R.id.total);
        bottomContainer = (ViewGroup) findViewById(R.id.layout_bottom);
        textureViewContainer = (ViewGroup) findViewById(R.id.surface_container);
        topContainer = (ViewGroup) findViewById(R.id.layout_top);

        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setOnTouchListener(this);
        bottomContainer.setOnClickListener(this);
        // The surface container takes both clicks and touches. onTouch returns false, so the
        // clicks still arrive.
        textureViewContainer.setOnClickListener(this);
        textureViewContainer.setOnTouchListener(this);

        mScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * urlMap maps quality names to urls (one entry for a single url); objects carries the title.
     */
    @SuppressWarnings("rawtypes")
    public void setUp(LinkedHashMap urlMap, int defaultUrlMapIndex, int screen, Object... objects) {
        // Setting up the video that is already playing here changes nothing.
        String newUrl = JZUtils.getCurrentUrlFromMap(urlMap, defaultUrlMapIndex);
        if (this.urlMap != null && currentState == CURRENT_STATE_PLAYING && newUrl != null
                && newUrl.equals(JZUtils.getCurrentUrlFromMap(this.urlMap, currentUrlMapIndex))) {
            return;
        }
        // In every other case the map, index, screen and objects replace the old ones, the headers
        // are dropped and the state returns to NORMAL, which stops the timer. The shared media
        // player is not touched.
        this.urlMap = urlMap;
        this.currentUrlMapIndex = defaultUrlMapIndex;
        this.currentScreen = screen;
        this.objects = objects;
        this.headData = null;
        onStateNormal();
    }

    /**
     * Download state of the video: 2 when it can be played (a stream, or the local file is
     * there), else 4 (not downloaded).
     */
    public int getDownloadStatus() {
        // videoLocalPath is static, so every player answers for the same file.
        return (isStream || (videoLocalPath != null && new File(videoLocalPath).exists())) ? 2 : 4;
    }

    /**
     * The activity came back: the times are shown again for a loaded video.
     */
    public void onResume() {
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
            int duration = getDuration();
            int position = getCurrentPositionWhenPlaying();
            // Example: position 30000 ms of 120000 gives 25 percent.
            setProgressAndText(duration > 0 ? position * 100 / duration : 0, position, duration);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start) {
            // A missing url shows a toast instead of starting.
            if (urlMap == null || urlMap.isEmpty() || JZUtils.getCurrentUrlFromMap(urlMap, currentUrlMapIndex) == null) {
                Utils.showToast(getContext(), "No video to play");
                return;
            }
            if (currentState == CURRENT_STATE_NORMAL || currentState == CURRENT_STATE_ERROR) {
                String url = JZUtils.getCurrentUrlFromMap(urlMap, currentUrlMapIndex);
                boolean local = url.startsWith("/") || url.startsWith("file");
                // The question is asked only for non-local urls off Wi-Fi. Because
                // WIFI_TIP_DIALOG_SHOWED is static, once it is set no player asks again.
                if (!local && !JZUtils.isWifiConnected(getContext()) && !WIFI_TIP_DIALOG_SHOWED) {
                    showWifiDialog(ON_CLICK_START_ICON);
                    return;
                }
                startVideo();
                onEvent(currentState == CURRENT_STATE_ERROR ? ON_CLICK_RESUME : ON_CLICK_START_ICON);
            } else if (currentState == CURRENT_STATE_PLAYING) {
                onEvent(ON_CLICK_PAUSE);
                // The media player is paused first, then the state changes. PAUSE keeps the timer
                // running, so the paused time stays on screen.
                JZMediaManager.pause();
                onStatePause();
            } else if (currentState == CURRENT_STATE_PAUSE) {
                onEvent(ON_CLICK_RESUME);
                JZMediaManager.start();
                onStatePlaying();
            } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                // After the end, start plays again from the beginning. Clicks in PREPARING,
                // PREPARING_CHANGING_URL or PLAYING_BUFFERING_START match no branch and do
                // nothing.
                onEvent(ON_CLICK_START_ICON);
                startVideo();
            }
        } else if (id == R.id.fullscreen) {
            // Full screen can be neither entered nor left once the video has ended.
            if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                return;
            }
            if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                backPress();
            } else {
                onEvent(ON_ENTER_FULLSCREEN);
                startWindowFullscreen();
            }
        }
    }

    /**
     * Asks before playing over mobile data; the subclass shows the question (action is the
     * onEvent code of the click).
     */
    public void showWifiDialog(int action) {
        // The base version only logs, and the start click that called it returns without playing.
        Utils.Logd(TAG, "not on wifi, asking before playing (action " + action + ")");
    }

    /**
     * Reports a user action (the ON_* codes, or the subclass's own).
     */
    public void onEvent(int type) {
        // The base version only logs.
        Utils.Logd(TAG, "event " + type + " screen " + currentScreen + " url "
                + (urlMap != null ? JZUtils.getCurrentUrlFromMap(urlMap, currentUrlMapIndex) : null));
    }

    /**
     * Makes this the player of the shared media player and opens the current url.
     */
    protected void startVideo() {
        // Called before this player opens the url and before setFirstFloor registers it.
        JZVideoPlayerManager.completeAll();
        // initTextureView clears the kept surface texture, so the new view's texture becomes the
        // kept one as soon as it is available.
        initTextureView();
        addTextureView();
        // Transient gain, released by abandonAudioFocus in onCompletion.
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            // onAutoCompletion and onCompletion clear this flag again.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Published before onStatePreparing, which has JZMediaManager read these values.
        JZMediaManager.CURRENT_PLAYING_URL = JZUtils.getCurrentUrlFromMap(urlMap, currentUrlMapIndex);
        JZMediaManager.CURRENT_PLING_LOOP = loop;
        JZMediaManager.MAP_HEADER_DATA = headData;
        onStatePreparing();
        // This runs on the main thread before the prepared event, which is posted there, can be
        // delivered.
        JZVideoPlayerManager.setFirstFloor(this);
    }

    //region States

    public void onStateNormal() {
        currentState = CURRENT_STATE_NORMAL;
        // Leaving PLAYING or PAUSE stops the position updates.
        cancelProgressTimer();
    }

    /**
     * The media is opened here; it starts playing once prepared.
     */
    public void onStatePreparing() {
        currentState = CURRENT_STATE_PREPARING;
        // Clears the bar and shows 00:00 for both times until the first tick after playback
        // starts.
        resetProgressAndTime();
        JZMediaManager.instance().prepare(getContext());
    }

    /**
     * Switches to another quality of the same video, going on at seekToInAdvance.
     */
    public void onStatePreparingChangingUrl(int urlMapIndex, int seekToInAdvance) {
        // The texture view and its surface stay in place, and prepare hands the existing surface
        // to the new media player.
        currentState = CURRENT_STATE_PREPARING_CHANGING_URL;
        this.currentUrlMapIndex = urlMapIndex;
        // Example: switching to index 1 at 45000 ms makes onPrepared seek to 45000 before
        // starting.
        this.seekToInAdvance = seekToInAdvance;
        JZMediaManager.CURRENT_PLAYING_URL = JZUtils.getCurrentUrlFromMap(urlMap, currentUrlMapIndex);
        JZMediaManager.CURRENT_PLING_LOOP = loop;
        JZMediaManager.MAP_HEADER_DATA = headData;
        JZMediaManager.instance().prepare(getContext());
    }

    public void onStatePlaying() {
        currentState = CURRENT_STATE_PLAYING;
        // startProgressTimer cancels any earlier timer, so repeated state changes never leave two
        // timers running.
        startProgressTimer();
    }

    public void onStatePause() {
        currentState = CURRENT_STATE_PAUSE;
        startProgressTimer();
    }

    public void onStatePlaybackBufferingStart() {
        currentState = CURRENT_STATE_PLAYING_BUFFERING_START;
        startProgressTimer();
    }

    public void onStateError() {
        currentState = CURRENT_STATE_ERROR;
        cancelProgressTimer();
    }

    public void onStateAutoComplete() {
        currentState = CURRENT_STATE_AUTO_COMPLETE;
        cancelProgressTimer();
        progressBar.setProgress(100);
        // Shows the total length as the current time as well, e.g. "02:00" twice.
        currentTimeTextView.setText(totalTimeTextView.getText());
    }

    //endregion States

    //region Media events

    public void onPrepared() {
        // A prepared event that reaches a player not waiting for one, for example after it was
        // reset, is ignored.
        if (currentState != CURRENT_STATE_PREPARING && currentState != CURRENT_STATE_PREPARING_CHANGING_URL) {
            return;
        }
        if (seekToInAdvance > 0) {
            // The seek is issued before start, so playback begins at the saved position.
            JZMediaManager.seekTo(seekToInAdvance);
            seekToInAdvance = 0;
        }
        JZMediaManager.start();
        onStatePlaying();
    }

    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            onVideoRendingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Buffering is entered only from PLAYING and left only back to PLAYING, so a paused
            // player is not moved into the buffering state.
            if (currentState == CURRENT_STATE_PLAYING) {
                onStatePlaybackBufferingStart();
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                onStatePlaying();
            }
        }
    }

    /**
     * The first frame is on the screen.
     */
    public void onVideoRendingStart() {
        Utils.Logd(TAG, "first frame shown");
    }

    public void onSeekComplete() {
        Utils.Logd(TAG, "seek complete at " + getCurrentPositionWhenPlaying());
    }

    public void onError(int what, int extra) {
        // -38 is reported for calls made in the wrong player state, not for a broken video.
        if (what != 38 && extra != -38 && what != -38 && extra != 38) {
            // The error state stops the timer and the media player is released. The next start
            // click in ERROR opens the url again through startVideo.
            onStateError();
            JZMediaManager.instance().releaseMediaPlayer();
        }
    }

    /**
     * The video played to its end; a full screen player closes.
     */
    public void onAutoCompletion() {
        onEvent(ON_AUTO_COMPLETE);
        dismissVolumeDialog();
        // Every overlay is dismissed so none stays on screen after the end.
        dismissProgressDialog();
        dismissBrightnessDialog();
        onStateAutoComplete();
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN || currentScreen == SCREEN_WINDOW_TINY) {
            // A windowed player leaves through backPress, just as the Back key would; within 300
            // ms of a switch backPress does nothing.
            backPress();
        }
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Playback of this player ended (another video started, or it was closed): back to the
     * normal state, without the video surface.
     */
    public void onCompletion() {
        cancelProgressTimer();
        onStateNormal();
        // The texture view is removed only when it sits in this player's container, so a player
        // that never showed the video leaves another player's view alone.
        if (JZMediaManager.textureView != null && JZMediaManager.textureView.getParent() == textureViewContainer) {
            textureViewContainer.removeView(JZMediaManager.textureView);
        }
        // Gives up the focus taken in startVideo.
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN || currentScreen == SCREEN_WINDOW_TINY) {
            // A windowed player also removes the full screen view and restores the window's bars
            // and orientation.
            clearFullscreenLayout();
        }
        // The kept texture and its surface are dropped, so the next start builds new ones and a
        // destroyed texture view may then release its texture.
        JZMediaManager.savedSurfaceTexture = null;
        if (JZMediaManager.surface != null) {
            JZMediaManager.surface.release();
            JZMediaManager.surface = null;
        }
    }

    //endregion Media events

    //region Surface

    /**
     * A new texture view for the shared media player.
     */
    public void initTextureView() {
        // Detaches the old view and forgets the kept texture before the new view is made.
        removeTextureView();
        JZMediaManager.textureView = new TextureView(getContext());
        // JZMediaManager gets the surface callbacks, so it decides whether to keep the new texture
        // or reuse the kept one.
        JZMediaManager.textureView.setSurfaceTextureListener(JZMediaManager.instance());
    }

    public void addTextureView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // A view can have only one parent, so addView would throw if the view were still in the
        // page or the full screen container.
        ViewGroup parent = (ViewGroup) JZMediaManager.textureView.getParent();
        if (parent != null) {
            parent.removeView(JZMediaManager.textureView);
        }
        textureViewContainer.addView(JZMediaManager.textureView, layoutParams);
    }

    public static void removeTextureView() {
        JZMediaManager.savedSurfaceTexture = null;
        if (JZMediaManager.textureView != null && JZMediaManager.textureView.getParent() != null) {
            ((ViewGroup) JZMediaManager.textureView.getParent()).removeView(JZMediaManager.textureView);
        }
    }

    //endregion Surface

    //region Progress

    public int getCurrentPositionWhenPlaying() {
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE
                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            // Outside these states the media player may not be prepared, so 0 is returned.
            return JZMediaManager.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        return JZMediaManager.getDuration();
    }

    public void setProgressAndText(int progress, int position, int duration) {
        // The bar is skipped while the user is touching it. A progress of 0 or a position of 0
        // leaves the old value shown.
        if (!mTouchingProgressBar && progress != 0) {
            progressBar.setProgress(progress);
        }
        if (position != 0) {
            currentTimeTextView.setText(JZUtils.stringForTime(position));
        }
        // Example: 185000 ms shows "03:05".
        totalTimeTextView.setText(JZUtils.stringForTime(duration));
    }

    public void setBufferProgress(int bufferProgress) {
        // Percent 0..100 from JZMediaManager; 0 leaves the buffered mark where it was.
        if (bufferProgress != 0) {
            progressBar.setSecondaryProgress(bufferProgress);
        }
    }

    public void resetProgressAndTime() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        currentTimeTextView.setText(JZUtils.stringForTime(0));
        totalTimeTextView.setText(JZUtils.stringForTime(0));
    }

    /**
     * Shows the position three times a second while a video is loaded.
     */
    public void startProgressTimer() {
        // Any earlier timer is cancelled first so only one ticks.
        cancelProgressTimer();
        UPDATE_PROGRESS_TIMER = new Timer();
        // First tick at once, then every 300 ms.
        UPDATE_PROGRESS_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so each tick posts to the view's UI thread
                // before it reads the state or touches views.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE
                                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                            int position = getCurrentPositionWhenPlaying();
                            int duration = getDuration();
                            // Long arithmetic keeps the product from overflowing: 45000 ms of
                            // 180000 gives 25.
                            setProgressAndText(duration > 0 ? (int) (position * 100L / duration) : 0, position, duration);
                        }
                    }
                });
            }
        }, 0, 300);
    }

    public void cancelProgressTimer() {
        // Does nothing when no timer is running.
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
            UPDATE_PROGRESS_TIMER = null;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Shows the time the thumb points at during a drag: 50 percent of 240000 ms shows
            // "02:00".
            currentTimeTextView.setText(JZUtils.stringForTime((long) progress * getDuration() / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The timer is stopped so it does not move the thumb under the finger.
        cancelProgressTimer();
        ViewGroup parent = (ViewGroup) getParent();
        while (parent != null) {
            // Every ancestor is asked not to intercept, so a scrolling parent cannot take over the
            // drag.
            parent.requestDisallowInterceptTouchEvent(true);
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onEvent(ON_SEEK_POSITION);
        // The timer restarts whatever the state.
        startProgressTimer();
        ViewGroup parent = (ViewGroup) getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
        }
        // In other states the media player may not be ready, so the drag only moves the bar.
        if (currentState != CURRENT_STATE_PLAYING && currentState != CURRENT_STATE_PAUSE) {
            return;
        }
        // Example: 30 percent of 600000 ms seeks to 180000.
        JZMediaManager.seekTo((int) ((long) seekBar.getProgress() * getDuration() / 100));
    }

    //endregion Progress

    //region Gestures

    /**
     * In full screen, a sideways drag seeks, an up/down drag on the right half sets the volume
     * and on the left half the brightness; the overlays show the value while dragging.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.surface_container) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Also set here so that timer updates leave the bar alone during a drag on the
                    // video.
                    mTouchingProgressBar = true;
                    mDownX = x;
                    mDownY = y;
                    mChangeVolume = false;
                    mChangePosition = false;
                    mChangeBrightness = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = x - mDownX;
                    float deltaY = y - mDownY;
                    // A gesture is chosen once per drag, and only in full screen.
                    if (currentScreen == SCREEN_WINDOW_FULLSCREEN && !mChangePosition && !mChangeVolume && !mChangeBrightness) {
                        if (Math.abs(deltaX) > THRESHOLD || Math.abs(deltaY) > THRESHOLD) {
                            cancelProgressTimer();
                            // A sideways move of THRESHOLD wins even if the vertical move is
                            // larger, so dx 90 with dy 200 seeks. Otherwise the half where the
                            // finger went down decides: left for brightness, right for volume.
                            if (Math.abs(deltaX) >= THRESHOLD) {
                                // No seek gesture starts in ERROR.
                                if (currentState != CURRENT_STATE_ERROR) {
                                    mChangePosition = true;
                                    mGestureDownPosition = getCurrentPositionWhenPlaying();
                                }
                            } else if (mDownX < mScreenWidth * 0.5f) {
                                mChangeBrightness = true;
                                mGestureDownBrightness = currentBrightness();
                            } else {
                                mChangeVolume = true;
                                mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                        }
                    }
                    if (mChangePosition) {
                        int totalTimeDuration = getDuration();
                        // The full screen width spans the full length: with 600000 ms and a 1920
                        // px screen, dragging 480 px right adds 150000 ms. The result is clamped
                        // to 0..duration.
                        mSeekTimePosition = (int) (mGestureDownPosition + deltaX * totalTimeDuration / mScreenWidth);
                        mSeekTimePosition = Math.max(0, Math.min(mSeekTimePosition, totalTimeDuration));
                        showProgressDialog(deltaX, JZUtils.stringForTime(mSeekTimePosition), mSeekTimePosition,
                                JZUtils.stringForTime(totalTimeDuration), totalTimeDuration);
                    }
                    if (mChangeVolume) {
                        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // An upward drag has a negative deltaY, hence the sign. Example: with max
                        // 15 and a 1080 px screen, dragging 120 px up gives 15*120*3/1080 = 5
                        // steps.
                        int deltaV = (int) (max * -deltaY * 3 / mScreenHeight);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mGestureDownVolume + deltaV, 0);
                        // Percent for the overlay, not clamped. From volume 6 of 15, the same drag
                        // shows 40 + 33 = 73.
                        int volumePercent = (int) (mGestureDownVolume * 100 / (float) max + -deltaY * 3 * 100 / mScreenHeight);
                        showVolumeDialog(-deltaY, volumePercent);
                    }
                    if (mChangeBrightness) {
                        // Example: from 0.5, dragging 180 px up on a 1080 px screen adds 0.5,
                        // giving 1.0. The value is clamped to 0.01..1.
                        float brightness = Math.max(0.01f, Math.min(1f, mGestureDownBrightness + -deltaY * 3 / mScreenHeight));
                        Activity activity = JZUtils.scanForActivity(getContext());
                        if (activity != null) {
                            Window window = activity.getWindow();
                            WindowManager.LayoutParams params = window.getAttributes();
                            // Only this window's brightness changes; the system setting is left as
                            // it is.
                            params.screenBrightness = brightness;
                            window.setAttributes(params);
                        }
                        showBrightnessDialog((int) (brightness * 100));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mTouchingProgressBar = false;
                    dismissProgressDialog();
                    dismissVolumeDialog();
                    dismissBrightnessDialog();
                    if (mChangePosition) {
                        onEvent(ON_SEEK_POSITION);
                        // The seek happens only on release, and the bar is moved to match at once.
                        JZMediaManager.seekTo(mSeekTimePosition);
                        int duration = getDuration();
                        progressBar.setProgress(duration > 0 ? (int) (mSeekTimePosition * 100L / duration) : 0);
                    }
                    // The timer restarts after every touch on the video, including a plain tap.
                    startProgressTimer();
                    break;
            }
        } else if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchingProgressBar = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchingProgressBar = false;
                    break;
            }
        }
        // Returning false lets the seek bar and the click listeners handle the same events.
        return false;
    }

    private float currentBrightness() {
        Activity activity = JZUtils.scanForActivity(getContext());
        // A negative window brightness means the window follows the system setting, which is then
        // read instead.
        float brightness = -1;
        if (activity != null) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
        }
        if (brightness < 0) {
            try {
                // System brightness 0..255 is scaled to 0..1, so 128 gives about 0.5. When it
                // cannot be read, 0.5 is used.
                brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
            } catch (Settings.SettingNotFoundException e) {
                brightness = 0.5f;
            }
        }
        return brightness;
    }

    /**
     * Overlays of the gestures; the subclass draws them.
     */
    public void showProgressDialog(float deltaX, String seekTime, int seekTimePosition, String totalTime, int totalTimeDuration) {
    }

    public void dismissProgressDialog() {
    }

    public void showVolumeDialog(float deltaY, int volumePercent) {
    }

    public void dismissVolumeDialog() {
    }

    public void showBrightnessDialog(int brightnessPercent) {
    }

    public void dismissBrightnessDialog() {
    }

    //endregion Gestures

    //region Full screen

    private static ViewGroup contentView(Context context) {
        // The activity's content frame, where full screen players are added; null when there is no
        // activity.
        Activity activity = JZUtils.scanForActivity(context);
        return activity != null ? (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT) : null;
    }

    @SuppressWarnings("unchecked")
    private static JZVideoPlayer newPlayer(Class<?> type, Context context) throws Exception {
        // The class needs a public constructor that takes only a Context. If there is none this
        // throws, and the callers catch and log it.
        Constructor<? extends JZVideoPlayer> constructor = ((Class<? extends JZVideoPlayer>) type).getConstructor(Context.class);
        return constructor.newInstance(context);
    }

    private static void enterFullscreenWindow(Context context) {
        Activity activity = JZUtils.scanForActivity(context);
        if (activity != null) {
            // Hides the status bar and turns to landscape, with the sensor choosing between the
            // two landscape sides.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * A full screen copy of this player takes the video over.
     */
    public void startWindowFullscreen() {
        ViewGroup content = contentView(getContext());
        if (content == null) {
            return;
        }
        enterFullscreenWindow(getContext());
        // Any earlier full screen player is removed first.
        View old = content.findViewById(FULLSCREEN_ID);
        if (old != null) {
            content.removeView(old);
        }
        // The shared texture view leaves the page player before the copy adopts it.
        if (JZMediaManager.textureView != null && JZMediaManager.textureView.getParent() != null) {
            ((ViewGroup) JZMediaManager.textureView.getParent()).removeView(JZMediaManager.textureView);
        }
        try {
            // playerClass, when set, decides the copy's type; otherwise the copy is of this
            // player's own class.
            JZVideoPlayer player = newPlayer(playerClass != null ? playerClass : getClass(), getContext());
            player.setId(FULLSCREEN_ID);
            player.isStream = isStream;
            content.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // setUp resets the copy to NORMAL, so the real state is copied in right after it.
            player.setUp(urlMap, currentUrlMapIndex, SCREEN_WINDOW_FULLSCREEN, objects != null ? objects : new Object[0]);
            player.currentState = currentState;
            if (JZMediaManager.textureView != null) {
                // Moving the same view keeps the picture, because JZMediaManager gives the new
                // attachment the kept texture.
                player.addTextureView();
            }
            // The copy becomes the second floor, and backPress later hands the video back to the
            // first.
            JZVideoPlayerManager.setSecondFloor(player);
            if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
                player.startProgressTimer();
            }
            // From here, a Back within 300 ms is refused by backPress.
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
        } catch (Exception e) {
            Utils.Loge(TAG, "cannot open full screen", e);
        }
    }

    /**
     * Opens url in a full screen player of type _class and starts it. A Boolean first object is
     * the finish-activity-on-close flag; the remaining objects go to setUp (the title first).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void startFullscreen(Context context, Class _class, String url, Object... objects) {
        ViewGroup content = contentView(context);
        if (content == null || url == null) {
            return;
        }
        enterFullscreenWindow(context);
        View old = content.findViewById(FULLSCREEN_ID);
        if (old != null) {
            content.removeView(old);
        }
        boolean finishOnExit = false;
        Object[] setUpObjects = objects;
        // Example: (true, "Title") sets finishOnExit and passes only "Title" to setUp, while
        // ("Title") alone leaves finishOnExit false.
        if (objects.length > 0 && objects[0] instanceof Boolean) {
            finishOnExit = (Boolean) objects[0];
            setUpObjects = Arrays.copyOfRange(objects, 1, objects.length);
        }
        try {
            JZVideoPlayer player = newPlayer(_class, context);
            player.setId(FULLSCREEN_ID);
            player.finishOnExit = finishOnExit;
            // Uses the same local test as onClick: a url starting with "/" or "file" is local, and
            // anything else is a stream, which getDownloadStatus counts as playable.
            player.isStream = !(url.startsWith("/") || url.startsWith("file"));
            content.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinkedHashMap map = new LinkedHashMap();
            map.put(URL_KEY_DEFAULT, url);
            player.setUp(map, 0, SCREEN_WINDOW_FULLSCREEN, setUpObjects);
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
            // Starts playback through the normal start click, so the Wi-Fi question and the state
            // checks still apply.
            player.startButton.performClick();
        } catch (Exception e) {
            Utils.Loge(TAG, "cannot open full screen", e);
        }
    }

    /**
     * Leaves full screen: a copy gives the video back to the player in the page, a player opened
     * with startFullscreen ends playback (and closes the activity when asked to). Returns false
     * when there was no full screen to leave, so the caller handles Back itself.
     */
    public static boolean backPress() {
        // A Back within 300 ms of the last switch is refused and left to the caller.
        if (System.currentTimeMillis() - CLICK_QUIT_FULLSCREEN_TIME < 300) {
            return false;
        }
        JZVideoPlayer second = JZVideoPlayerManager.getSecondFloor();
        JZVideoPlayer first = JZVideoPlayerManager.getFirstFloor();
        // A full screen copy exists, so it gives the video back.
        if (second != null) {
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
            second.onEvent(ON_QUIT_FULLSCREEN);
            JZVideoPlayerManager.setSecondFloor(null);
            second.cancelProgressTimer();
            if (first != null) {
                // Read before clearFullscreenLayout removes the copy.
                int state = second.currentState;
                // Removes the view with FULLSCREEN_ID, which is the copy, and restores the window.
                first.clearFullscreenLayout();
                first.currentState = state;
                // The same texture view goes back into the page player.
                first.addTextureView();
                if (state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE) {
                    first.startProgressTimer();
                }
            } else {
                // There is no page player to return to, so the copy only removes itself.
                second.clearFullscreenLayout();
            }
            return true;
        }
        // The first floor is itself windowed, as after startFullscreen, so playback ends here.
        if (first != null && (first.currentScreen == SCREEN_WINDOW_FULLSCREEN || first.currentScreen == SCREEN_WINDOW_TINY)) {
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
            first.onEvent(ON_QUIT_FULLSCREEN);
            // The activity and the flag are read before completeAll is called.
            Activity activity = JZUtils.scanForActivity(first.getContext());
            boolean finish = first.finishOnExit;
            JZVideoPlayerManager.completeAll();
            if (finish && activity != null) {
                activity.finish();
            }
            return true;
        }
        // There is no full screen, so Back is left to the caller.
        return false;
    }

    /**
     * Removes the full screen player from the window and gives the window back its bars and
     * orientation.
     */
    public void clearFullscreenLayout() {
        Activity activity = JZUtils.scanForActivity(getContext());
        if (activity == null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        // Whichever player calls this, the view carrying FULLSCREEN_ID is removed; the page player
        // relies on this to remove the copy.
        View fullscreen = content != null ? content.findViewById(FULLSCREEN_ID) : null;
        if (fullscreen != null) {
            content.removeView(fullscreen);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // An unspecified orientation lets the activity's usual setting apply again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    //endregion Full screen
}
