/*
 * Adds a standard control overlay and a download-before-play flow to the base video player. After
 * setUp arranges the controls for the current screen, preConfigUI reads a per-video status from
 * SharedPreferences and checks it against the local file and the static queue of pending
 * downloads. It then shows a poster, download and stream buttons, or a progress loader. Tapping
 * the download area either starts a DownloadHandler at once or queues the video behind the running
 * one, and DownloadClickListener callbacks persist the new status, drain the queue and refresh the
 * views. A 100 ms timer pushes download progress to the loader, a 2.5 s timer hides playback
 * controls, and startVideo plays only a stream or a completed download.
 */
package net.dravafen.papertrell.components.mediagallery.vidplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.DownloadFileListener;
import net.dravafen.papertrell.utils.DownloadHandler;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.LoaderView;
import net.dravafen.papertrell.utils.Utils;

public class JZVideoPlayerStandard extends JZVideoPlayer {

    /**
     * Thin bar shown while the controls are hidden. It mirrors playback progress and buffer level,
     * but zero values are skipped.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public ProgressBar bottomProgressBar;
    public TextView titleTextView;
    public ImageView backButton;
    public ProgressBar loadingProgressBar;
    public ImageView tinyBackImageView;
    public TextView clarity;
    public ImageView thumbImageView;
    public TextView retryTextView;
    /**
     * Rebuilt on every tap of the clarity label and dismissed by a selection, by completion or
     * when the controls are hidden.
     */
    public PopupWindow clarityPopWindow;



    /**
     * Static, so all player instances share one pending hide: starting a new timer on any instance
     * cancels the previous one first.
     */
    protected static Timer DISMISS_CONTROL_VIEW_TIMER;
    protected ImageView ivBtnMore;

    protected ProgressBar mDialogProgressBar;
    protected TextView mDialogSeekTime;
    protected TextView mDialogTotalTime;
    protected ImageView mDialogIcon;

    protected ProgressBar mDialogVolumeProgressBar;
    protected TextView mDialogVolumeTextView;
    protected ImageView mDialogVolumeImageView;

    protected ProgressBar mDialogBrightnessProgressBar;
    protected TextView mDialogBrightnessTextView;

    /**
     * These three gesture dialogs are inflated on first use and then reused; the dismiss methods
     * hide them without releasing them.
     */
    protected Dialog mProgressDialog;
    protected Dialog mVolumeDialog;
    protected Dialog mBrightnessDialog;
    protected DismissControlViewTimerTask mDismissControlViewTimerTask;

    /**
     * FIFO of videos waiting while another handler is registered. It is shared by every instance
     * and polled one entry per finished task in downloadQueue.
     */
    private static Queue<PendingDownload> pendingDownloads = new LinkedList<>();
    /**
     * URLs whose queued download was cancelled, so downloadQueue drops them instead of starting
     * them. Only the keys are used; every stored value is an empty string.
     */
    private static HashMap<String, String> cancelDownloads = new HashMap<>();
    /**
     * Running handler per URL. Any entry makes a new download request queue instead of starting,
     * and entries are removed on completion or error.
     */
    private static HashMap<String, DownloadHandler> mapDownloadHandler = new HashMap<>();
    /**
     * Listener per URL. downloadVideo starts nothing unless an entry exists for the URL it is
     * given.
     */
    private static HashMap<String, DownloadClickListener> mapDownloadListener = new HashMap<>();
    /**
     * Status preferences per URL, registered in init. Every status write goes through this map, so
     * a URL missing from it never has its status changed.
     */
    private static HashMap<String, SharedPreferences> mapDownloadSharedPreferences = new HashMap<>();
    /**
     * Static: holds the listener of whichever instance last ran preConfigUI down its download
     * path. setActivityStatus and updateHandler act on it.
     */
    private static DownloadClickListener downloadClickListener;
    DownloadHandler downloadHandler;
    /**
     * Per-video preferences holding the keys downloadStatus, downloadExternalFile and
     * isActivityActive. The status therefore survives restarts of the view.
     */
    private SharedPreferences sharedPref;
    /**
     * Static: the context of the most recent init. updateHandler casts it to Activity to reach the
     * UI thread.
     */
    private static Context mContext;
    private LinearLayout llLoaderHolder;
    private LoaderView loader;
    private Button btnDownloadVideo;
    private Button btnStreamVideo;
    private Timer timerProgressUpdate;
    private boolean brocasting=false;
    private ImageView ivDownloadBG;
    private ImageView ivStreamBG;
    private ImageView ivPoster;
    /**
     * Registering for ACTION_BATTERY_CHANGED delivers the sticky battery intent, and this receiver
     * unregisters itself on that first delivery. Each registration therefore handles one
     * broadcast.
     */
    private BroadcastReceiver battertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer percentage of level over scale, with scale falling back to 100 when the
                // extra is missing. For example, level 3 with scale 4 gives 300 / 4 = 75.
                int percentage = (level * 100) / scale;
                getContext().unregisterReceiver(battertReceiver);
                brocasting = false;
            }
        }
    };
    /**
     * Set only when the file is missing and the status is 4. Once true for this instance it stays
     * true, and it skips the completed and cancelled checks in preConfigUI.
     */
    private boolean shouldDownloadVideo = false;
    /**
     * Polled by the progress TimerTask so it stops itself. downloadVideo clears it and
     * onCompletedUrl sets it.
     */
    private boolean downloadCompleted = false;
    /**
     * Built lazily by getAnimSet and reused for every later show or hide of the loader.
     */
    private AnimationSet animSetShowLoader = null;
    private AnimationSet animSetHideLoader = null;
    private ShowAlert alertDialog = null;

    public JZVideoPlayerStandard(Context context) {
        super(context);
    }

    public JZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        // Views are looked up only after super.init, which presumably inflates getLayoutId, so the
        // ids below can resolve.
        super.init(context);
        // The context is stored statically, so the last player to run init is the one whose
        // Activity runs progress updates.
        mContext = context;
        bottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progress);
        titleTextView = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
        tinyBackImageView = (ImageView) findViewById(R.id.back_tiny);
        retryTextView = (TextView) findViewById(R.id.retry_text);
        clarity = (TextView) findViewById(R.id.clarity);
        backButton.setOnClickListener(this);
        tinyBackImageView.setOnClickListener(this);
        clarity.setOnClickListener(this);
        ivPoster = (ImageView) findViewById(R.id.ivPoster);
        btnDownloadVideo = (Button) findViewById(R.id.btnDownloadVideo);
        btnStreamVideo = (Button) findViewById(R.id.btnStreamVideo);
        ivDownloadBG = (ImageView) findViewById(R.id.ivDownloadBG);
        ivStreamBG = (ImageView) findViewById(R.id.ivStreamBG);
        ivBtnMore = (ImageView) findViewById(R.id.iv_more);
        ivBtnMore.setOnClickListener(this);
        llLoaderHolder = (LinearLayout) findViewById(R.id.llLoaderHolder);
        ivDownloadBG.setOnClickListener(this);
        // The text buttons are made non-clickable so that taps land on the background image views,
        // which carry the click listeners.
        btnDownloadVideo.setClickable(false);
        btnStreamVideo.setClickable(false);
        ivDownloadBG.setClickable(true);
        ivStreamBG.setClickable(true);

        // The preferences file name embeds filePathKey as it is when init runs, and the same
        // object is registered under downloadURL. Both must already hold this video's values, or
        // status reads and URL-keyed writes will use different files.
        sharedPref = mContext.getSharedPreferences("net.dravafen.papertrell.videoplayer_status_" + filePathKey, Context.MODE_PRIVATE);
        mapDownloadSharedPreferences.put(downloadURL, sharedPref);

    }

    @Override
    public void setUp(LinkedHashMap urlMap, int defaultUrlMapIndex, int screen, Object... objects) {
        super.setUp(urlMap, defaultUrlMapIndex, screen, objects);
        // Without extra arguments there is no title, and the method returns before the
        // screen-specific controls and download UI are configured.
        if (objects.length == 0) {
            return;
        }
        this.titleTextView.setText(objects[0].toString());

        // Screen 2 shows the shrink icon and back button. The clarity label appears only when
        // urlMap holds more than one entry, labelled with the key at currentUrlMapIndex.
        if (currentScreen == 2) {
            fullscreenButton.setImageResource(R.drawable.vp_shrink);
            backButton.setVisibility(View.VISIBLE);
            tinyBackImageView.setVisibility(View.INVISIBLE);
            if (urlMap.size() == 1) {
                clarity.setVisibility(View.GONE);
            } else {
                clarity.setText(JZUtils.getKeyFromLinkedMap(urlMap, currentUrlMapIndex));
                clarity.setVisibility(View.VISIBLE);
            }
            changeStartButtonSize((int) getResources().getDimension(R.dimen.vp_start_button_w_h_fullscreen));
        } else if (currentScreen == 0 || currentScreen == 1) {
            fullscreenButton.setImageResource(R.drawable.vp_enlarge);
            backButton.setVisibility(View.GONE);
            tinyBackImageView.setVisibility(View.INVISIBLE);
            changeStartButtonSize((int) getResources().getDimension(R.dimen.vp_start_button_w_h_normal));
            clarity.setVisibility(View.GONE);
        } else if (currentScreen == 3) {
            tinyBackImageView.setVisibility(View.VISIBLE);
            setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE, INVISIBLE, INVISIBLE,
                    INVISIBLE);
            clarity.setVisibility(View.GONE);
        }
        setSystemTimeAndBattery();
        // Runs last so the download UI reflects the stored status, and is not hidden again by the
        // screen-specific visibilities above.
        preConfigUI();
    }

    private void preConfigUI() {
        // Cleared first, so a video that is already complete leaves no listener; setActivityStatus
        // then has nothing to update.
        downloadClickListener = null;
        boolean doesFileExists = false;
        // Streams count as present files, so they skip the queue scan and take the playable
        // branch.
        if (isStream)
            doesFileExists = isStream;
        else
            doesFileExists = FileUtils.fileExists(videoLocalPath);
        int downloadStatus = getDownloadStatus();
        if (!doesFileExists) {
            // With the file missing, a queued entry for this URL gives 5, or 4 if that URL was
            // also cancelled; no match gives 4. For example, URL queued and not cancelled gives 5,
            // and the loader is shown in its waiting state.
            if (JZVideoPlayerStandard.pendingDownloads != null && JZVideoPlayerStandard.pendingDownloads.size() > 0) {
                for (PendingDownload pendingDownload : JZVideoPlayerStandard.pendingDownloads) {
                    if (pendingDownload != null && downloadURL.equalsIgnoreCase(pendingDownload.downloadURL)) {
                        if (JZVideoPlayerStandard.cancelDownloads != null && JZVideoPlayerStandard.cancelDownloads.size() > 0 && JZVideoPlayerStandard.cancelDownloads.containsKey(downloadURL)) {
                            downloadStatus = 4;
                        } else
                            downloadStatus = 5;
                        break;
                    } else
                        downloadStatus = 4;
                }
            } else
                downloadStatus = 4;
            if (JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(downloadURL))
                setDownloadStatus(downloadStatus, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(downloadURL));
            // Marks the file as one produced by a URL download. The file-exists branch uses this
            // mark so it does not force status 2 onto a partial download.
            setDownloadingFromURL();

        } else {
            // A file on disk that did not come from a URL download is taken as complete.
            if (!downloadingFromURL()) {
                if (JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(downloadURL))
                    setDownloadStatus(2, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(downloadURL));
                downloadStatus = 2;
            }

            // If nothing is downloading for this key while a URL download is still not complete,
            // no progress source exists, so the progress timer is stopped.
            if (!DownloadHandler.isFileDownloading(filePathKey)) {
                if (downloadStatus != 2 && downloadingFromURL()) {
                  stopTimer();
                }
            }
        }
        if (downloadStatus == 4 && !doesFileExists) {
            shouldDownloadVideo = true;
        }
        // Status 2 with the file present means ready to play. Status 3 with a file present, such
        // as a cancelled partial download, stays incomplete.
        if (!shouldDownloadVideo) {
            if (downloadStatus == 2 && doesFileExists) {
                downloadCompleted = true;
            } else if (doesFileExists && downloadStatus == 3) {
                downloadCompleted = false;
                downloadStatus = 3;
            }
        }

        // Any status other than 2, or a missing file, builds the download UI. A stream reaches
        // this block only when its stored status is not 2.
        if (downloadStatus == 1 || downloadStatus == 3 || downloadStatus == 4 || downloadStatus == 5 || !doesFileExists) {
            setPosterImage();
            changeUI();
            downloadCompleted = false;
            downloadClickListener = new DownloadClickListener();
            // Reattaches a handler still running for this URL to the new listener, so its progress
            // and completion callbacks update this instance's views.
            if (JZVideoPlayerStandard.mapDownloadHandler.containsKey(downloadURL)) {
                downloadHandler = JZVideoPlayerStandard.mapDownloadHandler.get(downloadURL);
                if (downloadHandler != null)
                    downloadHandler.setFileDownloadListener(downloadClickListener);
            }
            // The registered listener is what downloadVideo hands to DownloadHandler, which is why
            // this must happen before any download can start.
            JZVideoPlayerStandard.mapDownloadListener.put(downloadURL,downloadClickListener);

            if (downloadStatus == 1 || downloadStatus == 5)
                initLoader();
            downloadClickListener.setUI(mContext, findViewById(R.id.ivDownloadBG));
            ivStreamBG.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stream path needs a network connection; the helper shows a toast when
                    // there is none. It then opens a fullscreen player on the remote download URL.
                    if (Utils.checkNetworkAndShowToast(mContext, true))
                        startFullscreen(mContext, playerClass, mContentData.downloadUrl, finishActivity, JZVideoPlayer.mContentData.caption);
                }
            });
            setActivityStatus(true);
        }
    }

    private void setPosterImage() {
        // The thumbnail is read from its SD-card path and scaled to the screen width. On failure
        // the poster keeps its current image.
        File thumbnailFile = new File(FileUtils.getSDCardPathOf(JZVideoPlayer.mContentData.thumbnail));
        GlideLib glideLib = new GlideLib(mContext, thumbnailFile, PapyrusConst.SCREEN_WIDTH, null);
        glideLib.loadImageInto(ivPoster, new GlideListener() {
            @Override
            public void onLoadingComplete(Bitmap bitmap, int width, int height) {
                // A recycled bitmap cannot be drawn, so it is skipped.
                if (bitmap != null && !bitmap.isRecycled()) {
                    ivPoster.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView errorImage) {

            }

            @Override
            public void onLoadingStarted() {

            }
        });

    }

    /**
     * Creates the LoaderView once, sized from the download background icon: radius is half its
     * intrinsic width, and the square side is radius plus stroke. For example, a 120 px icon with
     * stroke 20 gives radius 60 and an 80 x 80 holder. Later calls only make it visible again. It
     * then hides the text buttons, seeds progress from the stored status and animates the holder
     * in.
     */
    private void initLoader() {
        int size;
        int stroke = 20;
        if (loader == null) {
            Drawable icon = getResources().getDrawable(R.drawable.download_bg);
            float width = icon.getIntrinsicWidth();
            int loaderRadius = (int) (width / 2.0f);
            if (PapyrusConst.IS_MEDIUM_RESOLUTION)
                stroke = 16;
            size = loaderRadius + stroke;

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(size, size);
            lParams.gravity = Gravity.CENTER;

            loader = new LoaderView(mContext, stroke, loaderRadius);
            llLoaderHolder.addView(loader, lParams);
        } else
            loader.setVisibility(VISIBLE);
        btnDownloadVideo.setVisibility(GONE);
        btnStreamVideo.setVisibility(GONE);
        if (animSetShowLoader == null)
            animSetShowLoader = getAnimSet(0.0f, 1.0f);
        int downloadStatus = getDownloadStatus();
        // Status 1 resumes at the handler's current progress, 4 starts at zero, and 5 shows the
        // waiting state.
        if (downloadStatus == 1) {
            loader.invalidate(DownloadHandler.getProgress(filePathKey));
            loader.setDownloadWaiting(false);
        } else if (downloadStatus == 4) {
            loader.invalidate(0);
        } else if (downloadStatus == 5) {
            loader.setDownloadWaiting(true);
        }
        // Fill-after keeps the holder at full scale and opacity once the animation ends.
        animSetShowLoader.setFillAfter(true);
        llLoaderHolder.setAnimation(animSetShowLoader);
        llLoaderHolder.startAnimation(animSetShowLoader);
    }

    /**
     * Animates the loader out. The listener then hides it and restores the download and stream
     * buttons unless the status became 2.
     */
    public void removeLoader() {
        if (loader != null) {

            if (animSetHideLoader == null) {
                animSetHideLoader = getAnimSet(1.0f, 0.0f);
            }
            animSetHideLoader.setAnimationListener(loaderHideListener);

            llLoaderHolder.setAnimation(animSetHideLoader);
            llLoaderHolder.startAnimation(animSetHideLoader);

        }
    }

    private Animation.AnimationListener loaderHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The status is reread when the animation ends, so a download that completed meanwhile
            // does not bring the buttons back.
            if (getDownloadStatus() != 2) {
                btnDownloadVideo.setVisibility(VISIBLE);
                btnStreamVideo.setVisibility(VISIBLE);
                ivStreamBG.setVisibility(VISIBLE);
                ivDownloadBG.setVisibility(VISIBLE);
            }
            loader.setVisibility(GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Runs scale and alpha together from fStart to fEnd over 500 ms, pivoting on the view's
     * centre. 0 to 1 grows the view in, and 1 to 0 shrinks it out.
     */
    private AnimationSet getAnimSet(float fStart, float fEnd) {
        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation scale = GetAnimation.getScaleAnim(fStart, fEnd, fStart, fEnd, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, 500);
        Animation alpha = GetAnimation.getAlphaAnimation(fStart, fEnd, 500);
        animSet.addAnimation(alpha);
        animSet.addAnimation(scale);
        animSet.setDuration(500);
        return animSet;
    }

    // Status codes: 1 downloading, 2 complete, 3 cancelled or failed, 4 not downloaded, 5 queued
    @Override
    public int getDownloadStatus() {
        // The superclass result is ignored. The status comes from this video's preferences and
        // defaults to 4 when it has never been written.
        super.getDownloadStatus();

        return sharedPref.getInt("downloadStatus", 4);

    }

    private void setDownloadStatus(int value, SharedPreferences sPref) {
        // commit writes synchronously, so a getDownloadStatus right after sees the new value. The
        // target preferences are passed in so a URL's entry from the static map can be updated.
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("downloadStatus", value);
        editor.commit();

    }

    private void setDownloadingFromURL() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("downloadExternalFile", true);
        editor.commit();
    }

    private boolean downloadingFromURL() {
        return sharedPref.getBoolean("downloadExternalFile", false);
    }

    /**
     * Writes isActivityActive through the static listener, which means into the preferences of the
     * instance that created that listener.
     */
    public static void setActivityStatus(boolean value) {
        if (downloadClickListener != null)
            downloadClickListener.setIsActivityActive(value);
    }

    private void startTimer() {
        Utils.Logd("download start timer","download start timer");
        // A fresh Timer is needed each time because stopTimer cancels the old one, and a cancelled
        // Timer cannot schedule tasks.
        timerProgressUpdate = new Timer();
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                // Runs every 100 ms on the Timer thread. It stops itself after completion and
                // otherwise posts to updateHandler only while the activity is flagged active.
                if (downloadCompleted)
                    stopTimer();
                else {
                    if (downloadClickListener != null && downloadClickListener.getIsActivityActive())
                        updateHandler.sendEmptyMessage(0);
                }
            }
        };
        timerProgressUpdate.schedule(timertask, 0, 100);
    }

    /**
     * Cancels, purges and nulls the timer. Callers pair stopTimer with startTimer so there is
     * never more than one ticking timer per instance.
     */
    private void stopTimer() {
        try {
            if (timerProgressUpdate != null) {
                Utils.Logd("download stop timer","download stop timer");
                timerProgressUpdate.cancel();
                timerProgressUpdate.purge();
                timerProgressUpdate = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Static: it uses the class-wide filePathKey and listener, so it reports on whichever video
     * those currently refer to. The work is posted to the UI thread of the stored Activity, and a
     * null listener only prints a stack trace.
     */
    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadClickListener.setProgress(DownloadHandler.getProgress(filePathKey));
                    } catch (NullPointerException e) {
                        e.printStackTrace();

                    }
                }
            });
        }
    };

    public void changeStartButtonSize(int size) {
        // Gives the start button and the loading spinner the same square size, so they overlap
        // exactly.
        ViewGroup.LayoutParams lp = startButton.getLayoutParams();
        lp.height = size;
        lp.width = size;
        ViewGroup.LayoutParams lp1 = loadingProgressBar.getLayoutParams();
        lp1.height = size;
        lp1.width = size;
    }

    @Override
    public int getLayoutId() {
        return R.layout.vp_layout_standard;
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
        changeUiToNormal();
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        changeUiToPreparingShow();
        // Entering preparing or playing schedules the controls to hide after 2.5 s.
        startDismissControlViewTimer();
    }

    @Override
    public void onStatePreparingChangingUrl(int urlMapCurrent, int seekToInAdvance) {
        super.onStatePreparingChangingUrl(urlMapCurrent, seekToInAdvance);
        loadingProgressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        changeUiToPlayingShow();
        startDismissControlViewTimer();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        changeUiToPauseShow();
        // Paused and completed states cancel the hide timer so the controls stay on screen.
        cancelDismissControlViewTimer();
    }

    @Override
    public void onStatePlaybackBufferingStart() {
        super.onStatePlaybackBufferingStart();
        changeUiToPlayingBufferingShow();
    }

    @Override
    public void onStateError() {
        super.onStateError();
        changeUiToError();
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        changeUiToCompleteClear();
        cancelDismissControlViewTimer();
        // Forces the bottom bar to full, because setProgressAndText ignores a zero progress and
        // might never report the end.
        bottomProgressBar.setProgress(100);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Lifting a finger on the surface restarts the hide timer.
                    startDismissControlViewTimer();
                    if (mChangePosition) {
                        int duration = getDuration();
                        // After a seek gesture the bottom bar jumps to the target percentage, with
                        // a zero duration divided as 1. For example, 30000 ms of 120000 ms gives
                        // 25.
                        int progress = mSeekTimePosition * 100 / (duration == 0 ? 1 : duration);
                        bottomProgressBar.setProgress(progress);
                    }
                    // A plain tap, with neither seeking nor volume change, reports event 102 and
                    // toggles the controls.
                    if (!mChangePosition && !mChangeVolume) {
                        onEvent(102);
                        onClickUiToggle();
                    }
                    break;
            }
        } else if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The controls are held visible while the seek bar is being dragged and
                    // rescheduled to hide on release.
                    cancelDismissControlViewTimer();
                    break;
                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    break;
            }
        }
        return super.onTouch(v, event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.surface_container) {
            startDismissControlViewTimer();
        } else if (i == R.id.back) {
            backPress();
        } else if (i == R.id.back_tiny) {
            backPress();
        } else if (i == R.id.clarity) {
            // Builds one item per urlMap entry, tagged with its index and with the current one
            // highlighted. The popup opens below the clarity label.
            final LinearLayout clarityLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.vp_layout_clarity, null);
            final View.OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer) v.getTag();
                    // Switching source keeps the current position, so playback resumes at the same
                    // point after the change.
                    onStatePreparingChangingUrl(index, getCurrentPositionWhenPlaying());
                    clarity.setText(JZUtils.getKeyFromLinkedMap(urlMap, currentUrlMapIndex));
                    for (int j = 0; j < clarityLayout.getChildCount(); j++) {
                        TextView tmpText = (TextView) clarityLayout.getChildAt(j);
                        if (j == currentUrlMapIndex) {
                            tmpText.setTextColor(Color.parseColor("#fff85959"));
                        } else {
                            tmpText.setTextColor(Color.parseColor("#ffffff"));
                        }
                    }
                    if (clarityPopWindow != null) {
                        clarityPopWindow.dismiss();
                    }
                }
            };

            for (int j = 0; j < urlMap.size(); j++) {
                String key = JZUtils.getKeyFromLinkedMap(urlMap, j);
                TextView textView = (TextView) View.inflate(getContext(), R.layout.vp_layout_clarity_item, null);
                textView.setText(key);
                textView.setTag(j);
                clarityLayout.addView(textView, j);
                textView.setOnClickListener(listener);
                if (j == currentUrlMapIndex) {
                    textView.setTextColor(Color.parseColor("#fff85959"));
                }
            }
            clarityPopWindow = new PopupWindow(clarityLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            clarityPopWindow.setContentView(clarityLayout);
            clarityPopWindow.showAsDropDown(clarity);
            clarityLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The popup is resized to twice the measured list width and moved 40 px left and 46 px
            // down from the label. For example, a 100 px wide list becomes a 200 px popup.
            int offsetX = Math.round(clarityLayout.getMeasuredWidth() * 2);
            int offsetY = clarityLayout.getMeasuredHeight();
            clarityPopWindow.update(clarity, 0 - 40, 0 + 46, offsetX, offsetY);
        } else if (i == R.id.iv_more) {

        } else if (i == R.id.ivDownloadBG) {
            int downloadSatus = getDownloadStatus();
            // Status 4 or 3 starts a download and status 1 or 5 asks to cancel it; status 2
            // ignores the tap.
            if (downloadSatus == 4 || downloadSatus == 3) {
                if(!Utils.checkNetworkAndShowToast(mContext, true))
                    return;

                if(JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(downloadURL))
                    setDownloadStatus(1, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(downloadURL));

                initLoader();
                if (JZVideoPlayerStandard.cancelDownloads != null && JZVideoPlayerStandard.cancelDownloads.size() > 0 && JZVideoPlayerStandard.cancelDownloads.containsKey(downloadURL)) {
                    JZVideoPlayerStandard.cancelDownloads.remove(downloadURL);
                }
                // Another handler being registered means a download is running. This video is then
                // queued once, comparing URLs without regard to case, and its loader shows the
                // waiting state.
                if (JZVideoPlayerStandard.mapDownloadHandler.size() > 0) {
                    PendingDownload paPendingDownload = new PendingDownload(downloadURL, videoLocalPath, filePathKey);
                    boolean isAvailable = false;
                    if (JZVideoPlayerStandard.pendingDownloads != null && JZVideoPlayerStandard.pendingDownloads.size() > 0) {
                        for (PendingDownload pendingDownload : JZVideoPlayerStandard.pendingDownloads) {
                            if (pendingDownload != null && downloadURL.equalsIgnoreCase(pendingDownload.downloadURL)) {
                                isAvailable = true;
                                break;
                            }
                        }
                        if (!isAvailable)
                            JZVideoPlayerStandard.pendingDownloads.add(paPendingDownload);
                    } else
                        JZVideoPlayerStandard.pendingDownloads.add(paPendingDownload);
                    if (loader != null)
                        loader.setDownloadWaiting(true);
                } else {
                    downloadVideo(downloadURL, videoLocalPath, filePathKey);
                    // Starting directly clears every cancel mark, not only this URL's.
                    JZVideoPlayerStandard.cancelDownloads.clear();
                }
                changeUI();
            } else if (downloadSatus == 1 || downloadSatus == 5) {
                showAlert();
            }

        }

    }

    @Override
    public void showWifiDialog(int action) {
        super.showWifiDialog(action);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tips_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming reports event 101, starts the video and sets WIFI_TIP_DIALOG_SHOWED.
                onEvent(101);
                startVideo();
                WIFI_TIP_DIALOG_SHOWED = true;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining or cancelling on screen 2 also tears down the fullscreen layout.
                if (currentScreen == 2) {
                    dialog.dismiss();
                    clearFullscreenLayout();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (currentScreen == 2) {
                    dialog.dismiss();
                    clearFullscreenLayout();
                }
            }
        });
        builder.create().show();
    }


    /**
     * Runs on the Timer thread; dissmissControlView moves its view changes onto the UI thread.
     */
    public class DismissControlViewTimerTask extends TimerTask {

        @Override
        public void run() {
            dissmissControlView();
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        cancelDismissControlViewTimer();
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        // Releasing the seek bar while in state 3 hides the controls at once; in other states it
        // reschedules the hide.
        if (currentState == 3) {
            dissmissControlView();
        } else {
            startDismissControlViewTimer();
        }
    }

    /**
     * For states 1, 3, 5 and 4, a visible bottom container switches to the clear variant and a
     * hidden one to the show variant. Other states ignore the tap.
     */
    public void onClickUiToggle() {
        // The battery and clarity label are refreshed only when the controls are about to appear.
        if (bottomContainer.getVisibility() != VISIBLE) {
            setSystemTimeAndBattery();
            clarity.setText(JZUtils.getKeyFromLinkedMap(urlMap, currentUrlMapIndex));
        }
        if (currentState == 1) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPreparingClear();
            } else {
                changeUiToPreparingShow();
                setSystemTimeAndBattery();
            }
        } else if (currentState == 3) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingClear();
            } else {
                changeUiToPlayingShow();
            }
        } else if (currentState == 5) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPauseClear();
            } else {
                changeUiToPauseShow();
            }
        } else if (currentState == 4) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingBufferingClear();

            } else {
                changeUiToPlayingBufferingShow();
            }
        }
    }


    /**
     * Registers the self-unregistering battery receiver while brocasting is false.
     */
    public void setSystemTimeAndBattery() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        if (!brocasting) {
            getContext().registerReceiver(battertReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Only ever hides controls and never shows them. Unlike onClickUiToggle it also handles state
     * 6; the gesture dialogs use it so controls do not cover them.
     */
    public void onCLickUiToggleToClear() {
        if (currentState == 1) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPreparingClear();
            }
        } else if (currentState == 3) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingClear();
            }
        } else if (currentState == 5) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPauseClear();
            }
        } else if (currentState == 6) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToCompleteClear();
            }
        } else if (currentState == 4) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingBufferingClear();
            }
        }
    }

    @Override
    public void setProgressAndText(int progress, int position, int duration) {
        super.setProgressAndText(progress, position, duration);

        // Zero values are skipped, so the bar keeps its last value until resetProgressAndTime sets
        // it to zero.
        if (progress != 0) bottomProgressBar.setProgress(progress);
    }

    @Override
    public void setBufferProgress(int bufferProgress) {
        super.setBufferProgress(bufferProgress);
        if (bufferProgress != 0) bottomProgressBar.setSecondaryProgress(bufferProgress);
    }

    @Override
    public void resetProgressAndTime() {
        super.resetProgressAndTime();
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
    }


    public void changeUiToNormal() {
        // Screen 3 matches no case and is left unchanged here and in the other changeUiTo methods.
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
        }

    }

    public void changeUiToPreparingShow() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE);
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE);
                break;
        }
    }

    public void changeUiToPreparingClear() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE);
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE);
                break;
        }
    }

    @Override
    public void onVideoRendingStart() {
        super.onVideoRendingStart();
        // When rendering starts, only the top container and the bottom progress bar stay visible,
        // and the hide timer is restarted.
        setAllControlsVisible(VISIBLE, INVISIBLE, INVISIBLE,
                INVISIBLE, INVISIBLE, INVISIBLE,
                VISIBLE);
        startDismissControlViewTimer();
    }

    public void changeUiToPlayingShow() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToPlayingClear() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE);
                break;
            case 0:
            case 1:
                setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE);
                break;
        }
    }

    public void changeUiToPauseShow() {
        switch (currentScreen) {
            case 2:
                // On screen 2 a pause shows the download and stream layout from changeUI instead
                // of the usual control set.
                changeUI();
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToPauseClear() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                break;
            case 0:
            case 1:
                setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                break;
        }

    }

    public void changeUiToPlayingBufferingShow() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, VISIBLE, INVISIBLE,
                        VISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                break;
            // Screen 0 falls through to the screen 1 layout.
            case 0:

            case 1:
                setAllControlsVisible(VISIBLE, VISIBLE, INVISIBLE,
                        VISIBLE, INVISIBLE, INVISIBLE,
                        INVISIBLE);
                break;
        }
    }

    public void changeUiToPlayingBufferingClear() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE);
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(INVISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE, INVISIBLE, INVISIBLE,
                        VISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToCompleteShow() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE, VISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, VISIBLE, VISIBLE,
                        INVISIBLE, VISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToCompleteClear() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(VISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE, VISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(VISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE, VISIBLE, INVISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToError() {
        switch (currentScreen) {
            case 2:
                setAllControlsVisible(INVISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
            case 0:
            case 1:
                setAllControlsVisible(INVISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE, INVISIBLE, VISIBLE,
                        INVISIBLE);
                updateStartImage();
                break;
        }
    }

    /**
     * Applies the first four arguments and the last one to the top container, bottom container,
     * start button, loading spinner and bottom progress bar.
     */
    public void setAllControlsVisible(int topCon, int bottomCon, int startBtn, int loadingPro,
                                      int retryLayout, int loadingLayout, int bottomProg
    ) {
        topContainer.setVisibility(topCon);
        bottomContainer.setVisibility(bottomCon);
        startButton.setVisibility(startBtn);
        loadingProgressBar.setVisibility(loadingPro);
        bottomProgressBar.setVisibility(bottomProg);

    }

    public void updateStartImage() {
        // State 3 shows the pause icon, 7 the error icon, and 6 the replay icon with the retry
        // text visible. Every other state shows the play icon.
        if (currentState == 3) {
            startButton.setImageResource(R.drawable.vp_click_pause_selector);
            retryTextView.setVisibility(INVISIBLE);
        } else if (currentState == 7) {
            startButton.setImageResource(R.drawable.vp_click_error_selector);
            retryTextView.setVisibility(INVISIBLE);
        } else if (currentState == 6) {
            startButton.setImageResource(R.drawable.vp_click_replay_selector);
            retryTextView.setVisibility(VISIBLE);
        } else {
            startButton.setImageResource(R.drawable.vp_click_play_selector);
            retryTextView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void showProgressDialog(float deltaX, String seekTime, int seekTimePosition, String totalTime, int totalTimeDuration) {
        super.showProgressDialog(deltaX, seekTime, seekTimePosition, totalTime, totalTimeDuration);
        // Inflated once and reused; later gestures only update its text and icons.
        if (mProgressDialog == null) {
            View localView = LayoutInflater.from(getContext()).inflate(R.layout.vp_dialog_progress, null);
            mDialogProgressBar = ((ProgressBar) localView.findViewById(R.id.duration_progressbar));
            mDialogSeekTime = ((TextView) localView.findViewById(R.id.tv_current));
            mDialogTotalTime = ((TextView) localView.findViewById(R.id.tv_duration));
            mDialogIcon = ((ImageView) localView.findViewById(R.id.duration_image_tip));
            mProgressDialog = createDialogWithView(localView);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mDialogSeekTime.setText(seekTime);
        mDialogTotalTime.setText(" / " + totalTime);
        // A seek to 45000 ms of 180000 ms shows 25%. A zero or negative duration shows 0 instead
        // of dividing.
        mDialogProgressBar.setProgress(totalTimeDuration <= 0 ? 0 : (seekTimePosition * 100 / totalTimeDuration));
        // A positive horizontal drag shows the forward icon; zero or negative shows the backward
        // icon.
        if (deltaX > 0) {
            mDialogIcon.setBackgroundResource(R.drawable.vp_forward_icon);
        } else {
            mDialogIcon.setBackgroundResource(R.drawable.vp_backward_icon);
        }
        onCLickUiToggleToClear();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showVolumeDialog(float deltaY, int volumePercent) {
        super.showVolumeDialog(deltaY, volumePercent);
        if (mVolumeDialog == null) {
            View localView = LayoutInflater.from(getContext()).inflate(R.layout.vp_dialog_volume, null);
            mDialogVolumeImageView = ((ImageView) localView.findViewById(R.id.volume_image_tip));
            mDialogVolumeTextView = ((TextView) localView.findViewById(R.id.tv_volume));
            mDialogVolumeProgressBar = ((ProgressBar) localView.findViewById(R.id.volume_progressbar));
            mVolumeDialog = createDialogWithView(localView);
        }
        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }
        // The mute icon is chosen before clamping, so any value at or below zero shows it. The
        // text and bar are then clamped to 0 to 100, so 130 displays as 100%.
        if (volumePercent <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.vp_close_volume);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.vp_add_volume);
        }
        if (volumePercent > 100) {
            volumePercent = 100;
        } else if (volumePercent < 0) {
            volumePercent = 0;
        }
        mDialogVolumeTextView.setText(volumePercent + "%");
        mDialogVolumeProgressBar.setProgress(volumePercent);
        onCLickUiToggleToClear();
    }

    @Override
    public void dismissVolumeDialog() {
        super.dismissVolumeDialog();
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    @Override
    public void showBrightnessDialog(int brightnessPercent) {
        super.showBrightnessDialog(brightnessPercent);
        if (mBrightnessDialog == null) {
            View localView = LayoutInflater.from(getContext()).inflate(R.layout.vp_dialog_brightness, null);
            mDialogBrightnessTextView = ((TextView) localView.findViewById(R.id.tv_brightness));
            mDialogBrightnessProgressBar = ((ProgressBar) localView.findViewById(R.id.brightness_progressbar));
            mBrightnessDialog = createDialogWithView(localView);
        }
        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }
        // Clamped to 0 to 100 before display, so -5 shows 0%.
        if (brightnessPercent > 100) {
            brightnessPercent = 100;
        } else if (brightnessPercent < 0) {
            brightnessPercent = 0;
        }
        mDialogBrightnessTextView.setText(brightnessPercent + "%");
        mDialogBrightnessProgressBar.setProgress(brightnessPercent);
        onCLickUiToggleToClear();
    }

    @Override
    public void dismissBrightnessDialog() {
        super.dismissBrightnessDialog();
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    public Dialog createDialogWithView(View localView) {
        Dialog dialog = new Dialog(getContext(), R.style.vp_style_dialog_progress);
        dialog.setContentView(localView);
        Window window = dialog.getWindow();
        // The window neither takes focus nor receives touches, so the gesture that opened it keeps
        // reaching the player underneath.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        localLayoutParams.gravity = Gravity.CENTER;
        window.setAttributes(localLayoutParams);
        return dialog;
    }

    public void startDismissControlViewTimer() {
        // The old timer is cancelled and a new one created, since a cancelled Timer cannot be
        // reused. The task fires once, after 2500 ms.
        cancelDismissControlViewTimer();
        DISMISS_CONTROL_VIEW_TIMER = new Timer();
        mDismissControlViewTimerTask = new DismissControlViewTimerTask();
        DISMISS_CONTROL_VIEW_TIMER.schedule(mDismissControlViewTimerTask, 2500);
    }

    public void cancelDismissControlViewTimer() {
        if (DISMISS_CONTROL_VIEW_TIMER != null) {
            DISMISS_CONTROL_VIEW_TIMER.cancel();
        }
        if (mDismissControlViewTimerTask != null) {
            mDismissControlViewTimerTask.cancel();
        }

    }

    @Override
    public void onAutoCompletion() {
        super.onAutoCompletion();
        cancelDismissControlViewTimer();
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        cancelDismissControlViewTimer();
        // The clarity popup is closed once playback ends.
        if (clarityPopWindow != null) {
            clarityPopWindow.dismiss();
        }
    }

    private void downloadVideo(String videoURL, String videoLocalPath, String filePathKey) {
        // Cleared first so the progress timer does not stop itself before the new download
        // reports.
        downloadCompleted = false;

        // Nothing starts unless preConfigUI registered a listener for this URL. The handler gets
        // one URL and path pair plus a notification titled with the caption.
        if (JZVideoPlayerStandard.mapDownloadListener != null && JZVideoPlayerStandard.mapDownloadListener.containsKey(videoURL)) {
            downloadHandler = new DownloadHandler(mContext, new String[]{videoURL}, new String[]{videoLocalPath}, JZVideoPlayerStandard.mapDownloadListener.get(videoURL), filePathKey);
            downloadHandler.setSongID(filePathKey);
            downloadHandler.showNotification(mContentData.caption,false);

            // Registering the handler makes later download requests queue behind this one until
            // completion or error removes it.
            JZVideoPlayerStandard.mapDownloadHandler.put(videoURL, downloadHandler);
            if (JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(videoURL))
                setDownloadStatus(1, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(videoURL));
            stopTimer();
            startTimer();
            try {
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of waiting on the serial executor.
                downloadHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {

            }
        }
    }

    /**
     * The alert is created on the first call and reused afterwards.
     */
    private void showAlert() {
        if (alertDialog == null) {
            alertDialog = new ShowAlert(mContext,
                    mContext.getResources().getString(R.string.alert_message),
                    mContext.getResources().getString(R.string.alert_yes),
                    mContext.getResources().getString(R.string.alert_no),
                    "",
                    new ShowAlert.ShowAlertListener() {
                        @Override
                        public void onPositiveBtnClicked() {
                            stopTimer();
                            if (getDownloadStatus() != 2 || JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(downloadURL))
                                setDownloadStatus(3, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(downloadURL));
                            // A cancel while other videos are queued also marks this URL, so
                            // downloadQueue drops it if it is still waiting.
                            if (pendingDownloads.size() > 0)
                                cancelDownloads.put(downloadURL, "");
                            removeLoader();


                        }

                        @Override
                        public void onNegativeBtnClicked() {

                        }
                    });
        } else
            alertDialog.show();


    }

    public void dissmissControlView() {
        // States 0, 7 and 6 keep their controls. Hiding happens only when the context is an
        // Activity, because the work is posted to its UI thread.
        if (currentState != 0
                && currentState != 7
                && currentState != 6) {
            if (getContext() != null && getContext() instanceof Activity) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomContainer.setVisibility(View.INVISIBLE);
                        topContainer.setVisibility(View.INVISIBLE);
                        startButton.setVisibility(View.INVISIBLE);
                        if (clarityPopWindow != null) {
                            clarityPopWindow.dismiss();
                        }
                        // The thin bottom bar replaces the hidden controls on every screen except
                        // 3.
                        if (currentScreen != 3) {
                            bottomProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    private void changeUI() {
        int downloadStatus = getDownloadStatus();
        // Complete or streaming shows the start button, 1 or 5 shows the loader, and 3 or 4 shows
        // the download and stream buttons. Any other value leaves the views as they are.
        if (downloadStatus == 2 || isStream) {
            btnDownloadVideo.setVisibility(GONE);
            btnStreamVideo.setVisibility(GONE);
            ivDownloadBG.setVisibility(INVISIBLE);
            ivStreamBG.setVisibility(INVISIBLE);
            llLoaderHolder.setVisibility(INVISIBLE);
            startButton.setVisibility(VISIBLE);
        } else if (downloadStatus == 1 || downloadStatus == 5) {

            btnDownloadVideo.setVisibility(GONE);
            btnStreamVideo.setVisibility(GONE);
            ivStreamBG.setVisibility(GONE);
            llLoaderHolder.setVisibility(VISIBLE);
            startButton.setVisibility(INVISIBLE);
        } else if (downloadStatus == 4 || downloadStatus == 3) {
            btnDownloadVideo.setVisibility(VISIBLE);
            btnStreamVideo.setVisibility(VISIBLE);
            ivDownloadBG.setVisibility(VISIBLE);
            ivStreamBG.setVisibility(VISIBLE);
            llLoaderHolder.setVisibility(INVISIBLE);
            startButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Holds the three values downloadVideo needs to start this video later, once the running
     * download finishes.
     */
    private class PendingDownload {
        String videoLocalPath;
        String filePathKey;

        public PendingDownload(String downloadURL, String videoLocalPath, String filePathKey) {
            this.downloadURL = downloadURL;
            this.videoLocalPath = videoLocalPath;
            this.filePathKey = filePathKey;
        }

        String downloadURL;
    }

    private class DownloadClickListener implements DownloadFileListener {
        private Context mContext;
        private View view;

        /**
         * Stores the context and view, then refreshes the layout from the stored status.
         */
        public void setUI(Context mContext, View view) {
            this.mContext = mContext;
            this.view = view;
            changeUI();
        }

        public void setProgress(int progress) {
            // Draws progress only while the activity is flagged active and the loader has been
            // created.
            if (getIsActivityActive() && loader != null)
                loader.invalidate(progress);

        }

        @Override
        public void onProgressDownloading(int progress) {
            setProgress(progress);
        }

        @Override
        public void onCompletedUrl(String query) {
            // Clears any cancel mark for the URL, flags completion so the progress timer stops,
            // and drops the handler so new requests start at once. The status is then persisted as
            // 2.
            if (JZVideoPlayerStandard.cancelDownloads.containsKey(query)) {
                JZVideoPlayerStandard.cancelDownloads.remove(query);
            }
            downloadCompleted = true;

            query.replace("/", "_");
            JZVideoPlayerStandard.mapDownloadHandler.remove(query);
            stopTimer();
            if (JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(query))
                setDownloadStatus(2, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(query));
            Utils.Logd("download complete","download complete isActive:"+getIsActivityActive());
            // The views are refreshed only while the activity is flagged active; otherwise
            // onResume's changeUI picks up the stored status.
            if (getIsActivityActive()) {
                if (alertDialog != null)
                    alertDialog.hide();
                if (loader != null)
                    loader.setVisibility(INVISIBLE);
                changeUI();
            }

        }

        @Override
        public void onErrorDownloadingUrl(String query) {
            // A failure while others are queued marks the URL like a cancel. The status becomes 3,
            // which brings back the download button.
            if (pendingDownloads.size() > 0)
                cancelDownloads.put(query, "");
            downloadCompleted = false;
            JZVideoPlayerStandard.mapDownloadHandler.remove(query);
            stopTimer();
            if (JZVideoPlayerStandard.mapDownloadSharedPreferences.containsKey(query))
                setDownloadStatus(3, JZVideoPlayerStandard.mapDownloadSharedPreferences.get(query));
            if (getIsActivityActive()) {
                if (alertDialog != null)
                    alertDialog.hide();
                if (loader != null)
                    loader.setVisibility(INVISIBLE);
                changeUI();
            }
        }

        @Override
        public void onTaskComplete() {
            // Each finished task starts the next queued download, so downloads run one at a time.
            downloadQueue();
        }

        private void downloadQueue() {
            if (pendingDownloads.size() > 0) {
                // Cancelled entries are dropped and the next one is tried. For example, a queue of
                // A (cancelled) then B removes A and starts B.
                PendingDownload paPendingDownload = pendingDownloads.poll();
                if (paPendingDownload != null) {
                    if (cancelDownloads != null && cancelDownloads.size() > 0 && cancelDownloads.containsKey(paPendingDownload.downloadURL)) {
                        JZVideoPlayerStandard.cancelDownloads.remove(paPendingDownload.downloadURL);
                        if (pendingDownloads.size() > 0)
                            downloadQueue();
                    } else {
                        // Starts through this listener's own player, which needs a listener
                        // registered for the queued URL.
                        downloadVideo(paPendingDownload.downloadURL, paPendingDownload.videoLocalPath, paPendingDownload.filePathKey);
                        if (loader != null)
                            loader.setDownloadWaiting(false);
                    }
                }
            }
        }

        @Override
        public boolean getIsDownloadCancelled() {
            // A status of 3 is reported to the handler as a cancellation.
            return getDownloadStatus() == 3;
        }

        @Override
        public boolean getIsActivityActive() {
            return getIsActivityVisible();
        }

        @Override
        public void setIsActivityActive(boolean value) {
            setIsActivityVisible(value);
        }
    }

    public boolean getIsActivityVisible() {
        // Defaults to false, so progress updates stay off until a resume or preConfigUI sets the
        // flag.
        return sharedPref.getBoolean("isActivityActive", false);
    }

    public void setIsActivityVisible(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isActivityActive", value);
        editor.commit();
    }
    @Override
    public void onResume() {
        super.onResume();
        int downloadStatus=getDownloadStatus();
        // A download still running restarts the progress timer, so the loader catches up with the
        // handler.
        if(downloadStatus==1) {
            stopTimer();
            startTimer();
        }
        // Status 4 means no download is pending, so any cancel alert and loader still showing are
        // hidden.
        if(downloadStatus==4){
            if(alertDialog!=null)
                alertDialog.hide();
            if(loader!=null)
                loader.setVisibility(INVISIBLE);

        }
        setIsActivityVisible(true);
        setActivityStatus(true);
        changeUI();
    }
    @Override
    protected void startVideo() {
        // Other players are completed first, and the current URL is recorded before the file check
        // uses it.
        JZVideoPlayerManager.completeAll();
        JZMediaManager.CURRENT_PLAYING_URL = JZUtils.getCurrentUrlFromMap(urlMap, currentUrlMapIndex);
        // Plays only a stream or an existing file whose status is 2. Otherwise the call does
        // nothing, and the download UI stays in place.
        if (isStream || (new File(JZMediaManager.CURRENT_PLAYING_URL).exists() && getDownloadStatus() == 2)) {
            Utils.Logd("JiaoZiVideoPlayer", "startVideo [" + this.hashCode() + "] ");
            initTextureView();
            addTextureView();
            AudioManager mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            JZUtils.scanForActivity(getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            JZMediaManager.CURRENT_PLING_LOOP = loop;
            JZMediaManager.MAP_HEADER_DATA = headData;
            // The poster and download controls are hidden before entering the preparing state. The
            // player is then registered as the first floor.
            ivPoster.setVisibility(INVISIBLE);
            btnDownloadVideo.setVisibility(INVISIBLE);
            btnStreamVideo.setVisibility(INVISIBLE);
            ivDownloadBG.setVisibility(INVISIBLE);
            ivStreamBG.setVisibility(INVISIBLE);
            onStatePreparing();
            JZVideoPlayerManager.setFirstFloor(this);
        }
    }
}
