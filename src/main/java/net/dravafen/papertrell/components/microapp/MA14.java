/*
 * Runs a meditation timer screen with three settings on concentric circular seek bars: meditation
 * length in minutes, interval length in minutes and a preparation countdown in seconds. The
 * settings are saved in SharedPreferences when the timer begins and restored on the next launch or
 * when returning to setup. A single self-reposting runnable on a background HandlerThread drives
 * the countdown, ticking once per second during preparation and every 100 ms during meditation. It
 * hands each display update to the UI thread through startCountDown, which plays a chime when
 * preparation ends, at each interval mark and when meditation ends. The countdown state lives in
 * static fields that the listeners, the runnable and the UI-thread callbacks all read and write,
 * and onCreate zeroes them. Header text, image and back-arrow colour come from component
 * properties parsed in a background task.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.transform.Result;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.CircleSeekBar;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * The screen has two modes: the setup panel rlMeditationTimer holding the three setting rings, and
 * the running countdown shown either in llPreparation or in rlTimer. onBackPressed tells the modes
 * apart by whether rlMeditationTimer is visible.
 */
public class MA14 extends AppCompatActivity {
    /**
     * Remaining interval time in seconds as a float. It drops by 0.1 each meditation tick and sets
     * the progress of seekbar_interval_timer. Being static, it outlives an activity instance,
     * which is why onCreate resets it.
     */
    private static float remainingIntervalTime;
    /**
     * Remaining meditation time in seconds. Each 100 ms tick lowers it by 0.1, and it drives
     * seekbar_meditation_timer.
     */
    private static float remainingMeditationTime;
    /**
     * Interval length in minutes, where 0 means no interval ring. startCountDown can lower it to
     * the minutes still left when fewer than one full interval remains.
     */
    private static int intervalTime;
    /**
     * Remaining meditation time in milliseconds, lowered by 100 on each meditation tick. RESUME
     * only restarts ticking while it is above zero.
     */
    private static long timeMilliSeconds;
    /**
     * Chooses the runnable's branch: false runs the preparation countdown in 1 s steps, true runs
     * the meditation countdown in 100 ms steps.
     */
    private static boolean isPreparationCompleted;
    /**
     * Remaining preparation time in milliseconds. It is the preparation seek bar's seconds times
     * 1000, so 10 s becomes 10000.
     */
    private static long preparationTime;
    /**
     * SCREEN_WIDTH is the shorter side of the display. count is the base diameter unit of the
     * setup rings, and setLayoutParams sizes the rings at one, two and three times it.
     */
    int SCREEN_WIDTH, btnTextColor, count;
    /**
     * The chime player. playMedia replaces it on each chime, and begin and back set it to null.
     */
    MediaPlayer mediaPlayer;
    /**
     * Bound to handlerThread's looper, so the runnable runs off the UI thread. Every view change
     * it causes is therefore wrapped in runOnUiThread.
     */
    Handler handler;
    /**
     * timer_animation, preparation_animation and meditation_animation are fade-ins. Each has its
     * own listener that makes its container visible as the fade starts.
     */
    Animation timer_animation;
    Animation preparation_animation;
    Animation meditation_animation;
    CoordinatorLayout rlParent;
    PowerManager.WakeLock wakeLock;
    Snackbar snackbar;
    GlideUtils glideUtils;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Shrinks the "m" or "s" unit suffix in value labels: 0.70 of the normal size on phones, 0.90
     * on tablets.
     */
    RelativeSizeSpan smallSizeText;
    SpannableStringBuilder spannableStringBuilder;
    HandlerThread handlerThread;
    RelativeLayout layoutHeader;
    LinearLayout llPreparation;
    private CircleSeekBar seekbar_meditation, seekbar_interval, seekbar_preparation, seekbar_meditation_timer,
            seekbar_interval_timer;
    private RelativeLayout rlTimer, rlMeditationTimer;
    private PTextView mTextView, tv_meditation_time_value, tv_interval_time_value, tv_preparation_time_value,
            tv_preparation_time, tv_begin_timer, tvTimer, tvPause, tvResume, tvClose, tvTimer_Seconds, tvPaused;
    private PTextView tvPreparation_Close, tvPreparation_Resume, tvPreparation_Pause;
    private ImageButton ibbackbutton;
    /**
     * SharedPreferences keys for the three saved settings, all stored as ints.
     */
    private final String MEDITATION_KEY = "MEDITATION_TIME", INTERVAL_KEY = "INTERVAL_TIME",
            PREPARATION_KEY = "PREPARATION_TIME";
    /**
     * View ids that setId assigns, so that the seek bar and click listeners can switch on getId().
     * Every value from 0 to 12 is distinct, so no two views share an id.
     */
    private final int SEEKBAR_MEDITATION = 0, SEEKBAR_INTERVAL = 1, SEEKBAR_PREPARATION = 2,
            SEEKBAR_MEDITATION_TIMER = 3, SEEKBAR_INTERVAL_TIMER = 4, BEGIN_TIMER = 5, PAUSE = 6, RESUME = 7,
            CLOSE = 8, BACK = 9, PREPARATION_PAUSE = 10, PREPARATION_RESUME = 11, PREPARATION_CLOSE = 12;
    /**
     * meditationTime is in minutes. intervalCount is the remaining-minutes mark at which the next
     * interval chime fires; with meditation 20 and interval 5 it starts at 15.
     */
    private int meditationTime, intervalCount;
    private ComponentData componentData;
    private ImageView ivHeader;
    private PTextView tvHeaderTop;
    public static String headerImage;
    private static String buttonBackground;
    public static String headerTitle;
    public static String backgroundImage;
    public static String textAddrecords;
    public static int headerTxtColor;
    public static String showHeaderTitle;
    /**
     * Holds the first property map read from the component data. It stays empty if parsing finds
     * nothing.
     */
    private HashMap<String, String> mapProperties = new HashMap<String, String>();
    Context mContext;
    /**
     * When the finger lifts from a setup ring, hides the floating value label. Returning false
     * leaves the touch for the seek bar itself to handle.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mTextView.setVisibility(View.GONE);
                    break;
            }
            return false;
        }
    };
    /**
     * While a setup ring is dragged, shows the live value in the floating label in that ring's
     * colour and copies it into the ring's own value label. Meditation and interval values are in
     * minutes, and preparation values are in seconds.
     */
    private CircleSeekBar.OnSeekBarChangeListener seekBarChangeListener = new CircleSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onChanged(CircleSeekBar seekBar, float curValue) {
            String mText;
            int id = seekBar.getId();
            switch (id) {
                case SEEKBAR_MEDITATION:
                    mText = changeText((int) curValue, false);
                    mTextView.setVisibility(View.VISIBLE);
                    setSpannableText(mTextView, mText, true);
                    mTextView.setTextColor(Color.parseColor("#ffeb00"));
                    setSpannableText(tv_meditation_time_value, mText, true);
                    // meditationTime tracks the drag here, and setValues reads it again from the
                    // seek bar when the timer begins.
                    meditationTime = (int) curValue;
                    break;
                case SEEKBAR_INTERVAL:
                    mText = changeText((int) curValue, false);
                    mTextView.setVisibility(View.VISIBLE);
                    setSpannableText(mTextView, mText, true);
                    mTextView.setTextColor(Color.parseColor("#ee6ca8"));
                    setSpannableText(tv_interval_time_value, mText, true);
                    intervalTime = (int) curValue;
                    break;
                case SEEKBAR_PREPARATION:
                    mText = changeText((int) curValue, true);
                    setSpannableText(mTextView, mText, false);
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setTextColor(Color.parseColor("#01aef0"));
                    setSpannableText(tv_preparation_time_value, mText, false);
                    preparationTime = (long) (curValue * 1000);
                    // With no preparation time, the runnable skips the preparation branch and
                    // starts the meditation countdown at once.
                    if (curValue > 0) {
                        isPreparationCompleted = false;
                    } else {
                        isPreparationCompleted = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case BEGIN_TIMER:
                    // Refuses to start when the interval exceeds the meditation time or the
                    // meditation time is zero. For example, meditation 10 with interval 15 shows
                    // the first error and posts nothing.
                    if (seekbar_meditation.getCurProcess() < seekbar_interval.getCurProcess()) {
                        showError("Meditation time always more than interval time!");
                        break;
                    } else if (seekbar_meditation.getCurProcess() == 0){
                        showError("Meditation time always more than zero!");
                        break;
                    }
                    // Drops the previous player reference so the first chime of this run builds a
                    // new player.
                    mediaPlayer = null;
                    setValues();
                    tvPause.setVisibility(View.VISIBLE);
                    tvResume.setVisibility(View.GONE);
                    tvPreparation_Pause.setVisibility(View.VISIBLE);
                    tvPreparation_Resume.setVisibility(View.GONE);
                    // Saves the chosen values so resetValues can restore them later. commit writes
                    // synchronously before the countdown begins.
                    editor.putInt(PREPARATION_KEY, (int) seekbar_preparation.getCurProcess());
                    editor.putInt(INTERVAL_KEY, (int) seekbar_interval.getCurProcess());
                    editor.putInt(MEDITATION_KEY, (int) seekbar_meditation.getCurProcess());
                    editor.commit();

                    // With no interval, the interval ring copies the whole meditation time and is
                    // hidden. For 10 minutes, remainingIntervalTime becomes 600 and the hidden
                    // ring's max is 600.
                    if (intervalTime == 0) {
                        remainingIntervalTime = remainingMeditationTime;
                        seekbar_interval_timer.setMaxProcess((int) remainingIntervalTime);
                        seekbar_interval_timer.setVisibility(View.INVISIBLE);
                    } else {
                        seekbar_interval_timer.setVisibility(View.VISIBLE);
                    }
                    // Recomputes the phase flag from the preparation milliseconds that setValues
                    // just set, so a zero preparation starts straight in the meditation branch.
                    if (preparationTime > 0) {
                        isPreparationCompleted = false;
                    } else {
                        isPreparationCompleted = true;
                    }
                    // The runnable reposts itself on every run, so a second posted copy would make
                    // two tick chains and double the countdown speed. Removing any pending copy
                    // first keeps exactly one chain.
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                    // A delay of 0 runs the first tick right away on the handler thread.
                    handler.postDelayed(runnable, 0);
                    break;
                // Pausing only removes the pending tick. All countdown state stays in the static
                // fields, so RESUME continues from the same point.
                case PAUSE:
                    tvPaused.setVisibility(View.VISIBLE);
                    tvResume.setVisibility(View.VISIBLE);
                    tvPause.setVisibility(View.GONE);
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                    break;
                case CLOSE:
                    onBackPressed();
                    break;
                case BACK:
                    onBackPressed();
                    break;
                case RESUME:
                    tvPause.setVisibility(View.VISIBLE);
                    tvResume.setVisibility(View.GONE);
                    tvPaused.setVisibility(View.GONE);
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                        // Restarts ticking only if meditation time remains, and removes any
                        // pending copy first so the tick chain stays single.
                        if (timeMilliSeconds > 0) {
                            handler.postDelayed(runnable, 0);
                        }
                    }
                    break;
                case PREPARATION_PAUSE:
                    tvPreparation_Resume.setVisibility(View.VISIBLE);
                    tvPreparation_Pause.setVisibility(View.GONE);
                    // Stops the preparation countdown only while preparation time remains.
                    if (handler != null && preparationTime > 0) {
                        handler.removeCallbacks(runnable);
                    }
                    break;
                case PREPARATION_RESUME:
                    tvPreparation_Pause.setVisibility(View.VISIBLE);
                    tvPreparation_Resume.setVisibility(View.GONE);
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                        if (preparationTime > 0) {
                            handler.postDelayed(runnable, 0);
                        }
                    }
                    break;
                // Every close and back action goes through onBackPressed, which either returns to
                // setup or finishes the activity.
                case PREPARATION_CLOSE:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Counts 100 ms meditation ticks. When meditationTimer sees it reach 10, it resets it and runs
     * the once-per-second text and chime update.
     */
    int timeCount = 0;
    /**
     * The tick. Each run schedules the next one before doing its work, so the chain continues
     * until a removeCallbacks call stops it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isPreparationCompleted) {
                handler.postDelayed(this, 100);
                // For a 5-minute session, one tick takes timeMilliSeconds from 300000 to 299900
                // and remainingMeditationTime from 300.0 to 299.9.
                timeMilliSeconds -= 100;
                timeCount++;
                remainingMeditationTime -= 0.1f;
                // Formatting to one decimal and parsing back trims the error that repeated 0.1f
                // subtraction builds up in a float. Locale.US forces a '.' separator, which
                // Float.parseFloat needs even in locales that write decimals with a comma.
                DecimalFormat decim = new DecimalFormat(".#", new DecimalFormatSymbols(Locale.US));
                remainingMeditationTime = Float.parseFloat(decim.format(remainingMeditationTime));
                remainingIntervalTime -= 0.1f;
                remainingIntervalTime = Float.parseFloat(decim.format(remainingIntervalTime));
                meditationTimer(timeMilliSeconds);
            } else {
                // In the preparation phase, each tick takes one second off. For 5 s, the first
                // tick shows "4s", and the tick that reaches 0 plays the chime and flips the phase
                // flag. The next tick then runs the meditation branch.
                handler.postDelayed(this, 1000);
                preparationTime -= 1000;
                if (tv_preparation_time.getAnimation() != null) {
                    tv_preparation_time.clearAnimation();
                }
                startCountDown(preparationTime);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ma14);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //used for check for preparation time
        isPreparationCompleted = false;
        // The static countdown fields may still hold values from an earlier instance of this
        // activity, so they are zeroed here.
        timeMilliSeconds = 0;
        preparationTime = 0;
        remainingMeditationTime = 0.0f;
        remainingIntervalTime = 0.0f;
        intervalTime = 0;
        mContext = this;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MEDITATION");
        wakeLock.acquire();
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // On a 1080x1920 display, SCREEN_WIDTH stays 1080 and count is (1080 - 100) / 3 = 326,
        // giving setup rings of 978, 652 and 326 px.
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        final int SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
        if (SCREEN_WIDTH > SCREEN_HEIGHT) {
            SCREEN_WIDTH = SCREEN_HEIGHT;
        }
        count = (SCREEN_WIDTH - 100) / 3;
        pref = getSharedPreferences("Meditation", MODE_PRIVATE);
        editor = pref.edit();
        smallSizeText = new RelativeSizeSpan(0.70f);
        if (PapyrusConst.IS_TABLET) {
            smallSizeText = new RelativeSizeSpan(0.90f);
        }
        init();
        setLayoutParams();
        setId();
        // Parses properties off the UI thread. The header views are filled in the task's
        // onPostExecute.
        AsyncTaskExecutor.executeConcurrently(new ParsepropertiesAsync());
        initListener();
        resetValues();
        initAnimation();

    }

    /**
     * Uses a separate animation instance for each container so each can carry its own start
     * listener. That listener sets the container visible as the fade begins.
     */
    private void initAnimation() {
        timer_animation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_in);
        preparation_animation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_in);
        meditation_animation = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_in);
        meditation_animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                rlMeditationTimer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        timer_animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                rlTimer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        preparation_animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                llPreparation.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Finds all views and styles the begin button with a transparent fill, a 1 px white border and
     * 5 px rounded corners. On tablets, the three setup rings get 18 px of padding.
     */
    private void init() {
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        seekbar_meditation = (CircleSeekBar) this.findViewById(R.id.seekbar_meditation);
        seekbar_interval = (CircleSeekBar) this.findViewById(R.id.seekbar_interval);
        seekbar_preparation = (CircleSeekBar) this.findViewById(R.id.seekbar_preparation);
        mTextView = (PTextView) findViewById(R.id.textview);
        tv_meditation_time_value = (PTextView) findViewById(R.id.tv_meditation_time_value);
        tv_interval_time_value = (PTextView) findViewById(R.id.tv_interval_time_value);
        tv_preparation_time_value = (PTextView) findViewById(R.id.tv_preparation_time_value);
        tv_preparation_time = (PTextView) findViewById(R.id.tv_preparation_time);
        tv_begin_timer = (PTextView) findViewById(R.id.tv_begin_timer);
        rlTimer = (RelativeLayout) findViewById(R.id.rlTimer);
        rlMeditationTimer = (RelativeLayout) findViewById(R.id.rlMeditationTimer);
        tvTimer = (PTextView) findViewById(R.id.tvTimer);
        tvPause = (PTextView) findViewById(R.id.tvPause);
        tvResume = (PTextView) findViewById(R.id.tvResume);
        tvClose = (PTextView) findViewById(R.id.tvClose);
        seekbar_meditation_timer = (CircleSeekBar) this.findViewById(R.id.seekbar_meditation_timer);
        seekbar_interval_timer = (CircleSeekBar) this.findViewById(R.id.seekbar_interval_timer);
        rlParent = (CoordinatorLayout) this.findViewById(R.id.rlParent);
        ibbackbutton = (ImageButton) this.findViewById(R.id.ibbackbutton);
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        layoutHeader = (RelativeLayout) findViewById(R.id.layoutHeader);
        tvHeaderTop = (PTextView) findViewById(R.id.tvHeaderTop);
        tvPreparation_Close = (PTextView) findViewById(R.id.tvPreparation_Close);
        tvPreparation_Resume = (PTextView) findViewById(R.id.tvPreparation_Resume);
        tvPreparation_Pause = (PTextView) findViewById(R.id.tvPreparation_Pause);
        llPreparation = (LinearLayout) findViewById(R.id.llPreparation);
        tvTimer_Seconds = (PTextView) findViewById(R.id.tvTimer_Seconds);
        tvPaused = (PTextView) findViewById(R.id.tvPaused);
        // The "paused" label shows only after PAUSE is tapped.
        tvPaused.setVisibility(View.GONE);
        tvTimer.setTypeFace(7);
        tvTimer_Seconds.setTypeFace(7);
        GradientDrawable childDrawable = new GradientDrawable();
        childDrawable.setColor(Color.TRANSPARENT);
        childDrawable.setCornerRadius(5f);
        childDrawable.setStroke(1, Color.WHITE);
        tv_begin_timer.setBackground(childDrawable);
        if (PapyrusConst.IS_TABLET) {
            seekbar_meditation.setPadding(18, 18, 18, 18);
            seekbar_interval.setPadding(18, 18, 18, 18);
            seekbar_preparation.setPadding(18, 18, 18, 18);
        }
    }

    /**
     * Replaces the layout ids with the switch constants. It must run after init, because from here
     * on the views answer only to these ids.
     */
    private void setId() {
        seekbar_interval.setId(SEEKBAR_INTERVAL);
        seekbar_interval_timer.setId(SEEKBAR_INTERVAL_TIMER);
        seekbar_meditation.setId(SEEKBAR_MEDITATION);
        seekbar_meditation_timer.setId(SEEKBAR_MEDITATION_TIMER);
        seekbar_preparation.setId(SEEKBAR_PREPARATION);
        tv_begin_timer.setId(BEGIN_TIMER);
        tvClose.setId(CLOSE);
        tvPause.setId(PAUSE);
        tvResume.setId(RESUME);
        ibbackbutton.setId(BACK);
        tvPreparation_Close.setId(PREPARATION_CLOSE);
        tvPreparation_Pause.setId(PREPARATION_PAUSE);
        tvPreparation_Resume.setId(PREPARATION_RESUME);
    }

    /**
     * Centres the setup rings inside one another, at three, two and one times count. The countdown
     * rings use width = (SCREEN_WIDTH - 150) / 2; for 1080 that is 465, giving a 930 px meditation
     * ring around a 465 px interval ring.
     */
    private void setLayoutParams() {
        RelativeLayout.LayoutParams seekbar_meditation_param = new RelativeLayout.LayoutParams((count * 3),
                (count * 3));
        seekbar_meditation_param.addRule(RelativeLayout.CENTER_IN_PARENT);
        seekbar_meditation.setLayoutParams(seekbar_meditation_param);
        RelativeLayout.LayoutParams seekbar_interval_param = new RelativeLayout.LayoutParams((count * 2), (count * 2));
        seekbar_interval_param.addRule(RelativeLayout.CENTER_IN_PARENT);
        seekbar_interval.setLayoutParams(seekbar_interval_param);
        RelativeLayout.LayoutParams seekbar_preparation_param = new RelativeLayout.LayoutParams(count, count);
        seekbar_preparation_param.addRule(RelativeLayout.CENTER_IN_PARENT);
        seekbar_preparation.setLayoutParams(seekbar_preparation_param);
        int width = (SCREEN_WIDTH - 150) / 2;
        RelativeLayout.LayoutParams seekbar_meditation_timer_param = new RelativeLayout.LayoutParams((width * 2),
                (width * 2));
        seekbar_meditation_timer_param.addRule(RelativeLayout.CENTER_IN_PARENT);
        seekbar_meditation_timer.setLayoutParams(seekbar_meditation_timer_param);
        RelativeLayout.LayoutParams seekbar_interval_timer_param = new RelativeLayout.LayoutParams(width, width);
        seekbar_interval_timer_param.addRule(RelativeLayout.CENTER_IN_PARENT);
        seekbar_interval_timer.setLayoutParams(seekbar_interval_timer_param);

        RelativeLayout.LayoutParams headerParam = (RelativeLayout.LayoutParams) layoutHeader.getLayoutParams();
        // The header height is overridden only when shared layout heights are available; otherwise
        // the layout's own height stays.
        if (PapyrusConst.layoutHeights != null) {
            headerParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
            layoutHeader.setLayoutParams(headerParam);
        }
    }

    private void initListener() {
        seekbar_preparation.setOnSeekBarChangeListener(seekBarChangeListener);
        seekbar_meditation.setOnSeekBarChangeListener(seekBarChangeListener);
        seekbar_interval.setOnSeekBarChangeListener(seekBarChangeListener);
        seekbar_preparation.setOnTouchListener(onTouchListener);
        seekbar_meditation.setOnTouchListener(onTouchListener);
        seekbar_interval.setOnTouchListener(onTouchListener);
        tv_begin_timer.setOnClickListener(onClickListener);
        tvResume.setOnClickListener(onClickListener);
        tvPause.setOnClickListener(onClickListener);
        tvClose.setOnClickListener(onClickListener);
        ibbackbutton.setOnClickListener(onClickListener);
        tvPreparation_Resume.setOnClickListener(onClickListener);
        tvPreparation_Pause.setOnClickListener(onClickListener);
        tvPreparation_Close.setOnClickListener(onClickListener);
    }

    @Override
    public void onBackPressed() {
        timeCount = 0;
        mediaPlayer = null;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (rlMeditationTimer.getVisibility() == View.GONE) {
            if (tv_preparation_time.getAnimation() != null) {
                tv_preparation_time.clearAnimation();
            }
            onClose();
        } else {
            finish();
        }
    }

    /**
     * Fades the setup panel back in, hides both countdown containers and reloads the saved values.
     * If the preparation seek bar is above zero, the phase flag is re-armed so the next run starts
     * with preparation.
     */
    private void onClose() {
        if (rlMeditationTimer.getVisibility() == View.GONE) {
            rlMeditationTimer.startAnimation(meditation_animation);
        }
        llPreparation.setVisibility(View.GONE);
        rlTimer.setVisibility(View.GONE);
        resetValues();
        if (seekbar_preparation.getCurProcess() > 0) {
            isPreparationCompleted = false;
        }
    }

    /**
     * Sets each seek bar only when its key exists, so a first launch keeps the seek bars' own
     * starting values. It then rebuilds the three labels, for example "15m", "3m" and "10s".
     */
    private void resetValues() {
        if (pref.contains(MEDITATION_KEY)) {
            seekbar_meditation.setCurProcess(pref.getInt(MEDITATION_KEY, 0));
        }
        if (pref.contains(INTERVAL_KEY)) {
            seekbar_interval.setCurProcess(pref.getInt(INTERVAL_KEY, 0));
        }
        if (pref.contains(PREPARATION_KEY)) {
            seekbar_preparation.setCurProcess(pref.getInt(PREPARATION_KEY, 0));
        }
        int interval = (int) seekbar_interval.getCurProcess();
        setSpannableText(tv_interval_time_value, String.valueOf(interval) + "m", true);
        int preparation = (int) seekbar_preparation.getCurProcess();
        setSpannableText(tv_preparation_time_value, String.valueOf(preparation) + "s", false);
        int meditation = (int) seekbar_meditation.getCurProcess();
        setSpannableText(tv_meditation_time_value, String.valueOf(meditation) + "m", true);

    }

    /**
     * Converts the seek bar values into countdown state. For meditation 10, interval 3 and
     * preparation 5, it gives 600 s of meditation, intervalCount 7, 180 s of interval, 5000 ms of
     * preparation and 600000 ms in total, with ring maxima of 600 and 180.
     */
    private void setValues() {
        meditationTime = (int) seekbar_meditation.getCurProcess();
        remainingMeditationTime = meditationTime * 60;
        intervalTime = (int) seekbar_interval.getCurProcess();
        intervalCount = meditationTime - intervalTime;
        remainingIntervalTime = intervalTime * 60;
        preparationTime = (long) (seekbar_preparation.getCurProcess() * 1000);
        timeMilliSeconds = meditationTime * 60000;
        seekbar_meditation_timer.setMaxProcess(meditationTime * 60);
        seekbar_interval_timer.setMaxProcess((int) remainingIntervalTime);
        seekbar_interval_timer.setCurProcess(remainingIntervalTime);
        seekbar_meditation_timer.setCurProcess(remainingMeditationTime);
    }

    /**
     * Shrinks the first occurrence of the unit suffix; for "15m" the span covers index 2 to 3. If
     * the suffix is missing, indexOf returns -1, setSpan throws, and the catch falls back to plain
     * text. The mTextView parameter hides the field of the same name.
     */
    private void setSpannableText(PTextView mTextView, String mText, boolean isInMin) {
        String suffix = isInMin ? "m" : "s";
        try {
            spannableStringBuilder = new SpannableStringBuilder(mText);
            spannableStringBuilder.setSpan(smallSizeText, mText.indexOf(suffix),
                    mText.indexOf(suffix) + suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextView.setText(spannableStringBuilder);
        } catch (Exception e) {
            mTextView.setText(mText);
        }
    }

    /**
     * Appends the unit to the whole value, so 15 with isSeconds false gives "15m".
     */
    private String changeText(int value, final boolean isSeconds) {
        String unit = isSeconds ? "s" : "m";
        return String.valueOf(value) + unit;
    }

    /**
     * Called every 100 ms. It moves both countdown rings on the UI thread, and on every tenth call
     * resets timeCount and runs startCountDown, so the text and chimes update once per second. The
     * parameter hides the static field of the same name.
     */
    private void meditationTimer(final long timeMilliSeconds) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                seekbar_meditation_timer.setCurProcess(remainingMeditationTime);
                seekbar_interval_timer.setCurProcess(remainingIntervalTime);
            }
        });

        if (timeCount == 10) {
            timeCount = 0;
            startCountDown(timeMilliSeconds);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the wake lock, stops the tick chain before quitting the handler thread, then
        // stops and frees any chime player.
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Splits the milliseconds into days, hours, minutes and seconds, dropping the leftover
     * milliseconds; only minutes and seconds reach the display. For example, 125500 ms gives 2
     * minutes and 5 seconds. The phase flag picks between updating the meditation view and the
     * preparation view.
     */
    protected void startCountDown(long millis) {
        Utils.Logv("CountDown", "milliseconds:" + millis);
        long days = millis / (24 * 60 * 60 * 1000);
        millis = millis - (days * 24 * 60 * 60 * 1000);
        long hours = millis / (60 * 60 * 1000);
        millis = millis - (hours * 60 * 60 * 1000);
        final long minutes = millis / (60 * 1000);
        millis = millis - (minutes * 60 * 1000);
        final long seconds = millis / 1000;
        Utils.Logv("CountDown", "seconds:" + seconds);
        Utils.Logv("CountDown", "minutes:" + minutes);
        Utils.Logv("CountDown", "intervalCount:" + intervalCount);
        if (isPreparationCompleted) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    rlMeditationTimer.setVisibility(View.GONE);
                    llPreparation.setVisibility(View.GONE);
                    if (rlTimer.getVisibility() == View.GONE) {
                        rlTimer.startAnimation(timer_animation);
                    }
                    // At zero minutes and zero seconds, both rings are zeroed, the closing chime
                    // plays, the pause and resume buttons are hidden, ticking stops, and
                    // onBackPressed returns to setup.
                    if (minutes == 0 && seconds == 0) {
                        remainingMeditationTime = 0.0f;
                        remainingIntervalTime = 0.0f;
                        playMedia();
                        tvPause.setVisibility(View.GONE);
                        tvResume.setVisibility(View.GONE);
                        handler.removeCallbacks(runnable);
                        onBackPressed();
                    } else if (intervalTime > 0 && seconds == 0 && (minutes == intervalCount || minutes == 0)) {
                        if (minutes > intervalTime) {
                            intervalCount = (int) (minutes - intervalTime);
                        }
                        // A chime starts only when none is playing, so overlapping triggers don't
                        // restart the sound.
                        if (mediaPlayer == null) {
                            playMedia();
                        } else if (mediaPlayer != null) {
                            if (!mediaPlayer.isPlaying()) {
                                playMedia();
                            }
                        }
                        if (minutes >= intervalTime) {
                            remainingIntervalTime = intervalTime * 60;
                        } else {
                            intervalTime = (int) minutes;
                            remainingIntervalTime = intervalTime * 60;
                        }
                        seekbar_interval_timer.setMaxProcess((int) remainingIntervalTime);
                        seekbar_interval_timer.setCurProcess(remainingIntervalTime);
                        if (remainingIntervalTime == 0) {
                            remainingMeditationTime = 0.0f;
                        }
                    }
                    // The minutes label is hidden for the last minute, while the seconds label is
                    // always updated.
                    if (minutes <= 0) {
                        tvTimer.setVisibility(View.GONE);
                    } else {
                        tvTimer.setVisibility(View.VISIBLE);
                        setSpannableText(tvTimer, String.valueOf(minutes) + "m", true);
                    }
                    setSpannableText(tvTimer_Seconds, String.valueOf(seconds) + "s", false);
                }
            });
        } else {
            // In the preparation view, the seconds are shown. At zero, it chimes, clears the
            // label's animation and sets the flag, so the handler thread's next tick moves on to
            // the 100 ms meditation countdown.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setSpannableText(tv_preparation_time, String.valueOf(seconds) + "s", false);
                    if (seconds == 0) {
                        if (mediaPlayer == null) {
                            playMedia();
                        } else if (mediaPlayer != null) {
                            if (!mediaPlayer.isPlaying()) {
                                playMedia();
                            }
                        }
                        if (tv_preparation_time.getAnimation() != null) {
                            tv_preparation_time.clearAnimation();
                        }
                        isPreparationCompleted = true;
                    }

                    // Fades the preparation panel in on the first preparation tick and keeps the
                    // setup and meditation views hidden.
                    if (llPreparation.getVisibility() == View.GONE) {
                        llPreparation.startAnimation(preparation_animation);
                    }
                    rlMeditationTimer.setVisibility(View.GONE);
                    rlTimer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Pauses a chime that is still playing, then builds a new player for the chime resource and
     * starts it. MediaPlayer.create returns null when it fails, and the resulting exception is
     * caught and printed.
     */
    private void playMedia() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.mindfulness_chime);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a custom snackbar from an inflated layout added at index 0 of the snackbar view:
     * yellow message, red action text, black background, shown for 1200 ms. Tapping the action
     * dismisses it while it is still shown.
     */
    private void showError(String msg) {
        snackbar = Snackbar.make(rlParent, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View snackView = inflater.inflate(R.layout.snak_bar_view, null);
        PTextView txtMsg = (PTextView) snackView.findViewById(R.id.tvSnakBar_text);
        PTextView txtbtn = (PTextView) snackView.findViewById(R.id.tvSnakBar_Action);
        txtMsg.setText(msg);
        txtMsg.setTextColor(Color.YELLOW);
        txtbtn.setTextColor(Color.RED);
        snackbarLayout.setBackgroundColor(Color.BLACK);
        snackbarLayout.addView(snackView, 0);
        snackbar.setDuration(1200);
        snackbar.show();
        txtbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        });
    }

    /**
     * Reads the component's property list from its ComponentProperties section and uses only the
     * first map, passing a default for each key. If the list is null or empty, the static header
     * fields keep whatever values they held before. It runs on the background thread of
     * ParsepropertiesAsync.
     */
    private void parseProperties() {
        ArrayList<HashMap<String, String>> objPropertiesList = DataProcessor.parseProperties(
                "/sections/section[@name='ComponentProperties']/properties", componentData);
        if (objPropertiesList != null && objPropertiesList.size() > 0) {
            mapProperties = objPropertiesList.get(0);
            try {
                btnTextColor = TextUtils.parseStringToColor(objPropertiesList.get(0).get("ButtonTextColor"),
                        "#ffffff");
            } catch (Exception e) {
                // Used when the colour string can't be parsed.
                btnTextColor = 0xFFFFFF;
            }
            headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
            showHeaderTitle = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
            headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties, "HeaderTextColor",
                    "#ffffff"), "#ffffff");
            headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground",
                    HomeComponentProperties.getInstance().getHeaderImagePath());
            buttonBackground = Utils
                    .getKeyValue(mapProperties, "ButtonBackground",
                            HomeComponentProperties.getInstance().getMainSectionCaptionbackground());
            textAddrecords = Utils.getKeyValue(mapProperties, "TextAddRecords", "To add, tap on [+]");
            backgroundImage = Utils.getKeyValue(mapProperties, "BgImage", "#ffffff");
        }
    }

    /**
     * doInBackground always returns null, so onPostExecute always receives null and uses only the
     * fields parseProperties filled.
     */
    public class ParsepropertiesAsync extends AsyncTask<Void, Void, Result> {

        @Override
        protected Result doInBackground(Void... arg0) {
            parseProperties();
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Runs on the UI thread after parsing. It applies the header text and colour and loads
            // the header image at up to the display width plus 50 px.
            TextUtils.setHeaderTextProperties(tvHeaderTop, headerTxtColor, headerTitle,
                    DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);
            Bundle headerProp = new Bundle();
            headerProp.putInt("maxWidth", (DisplayUtils.CURRENT_DISPLAY_WIDTH + 50));
            glideUtils = new GlideUtils();
            glideUtils.setHeaderImage(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(),
                    ivHeader, headerProp);
            // A header text colour with brightness above 130 gets the white back arrow, and any
            // other gets the black one. The choice is stored in the shared theme field before it
            // is applied to the button.
            int brightness = ColorUtils.getBrightness(headerTxtColor);
            if (brightness > 130) {
                BookShelfTheme.BTN_BACK = R.drawable.white_arrow;
            } else {
                BookShelfTheme.BTN_BACK = R.drawable.black_arrow;
            }
            ibbackbutton.setImageDrawable(getResources().getDrawable(BookShelfTheme.BTN_BACK));
        }
    }

}
