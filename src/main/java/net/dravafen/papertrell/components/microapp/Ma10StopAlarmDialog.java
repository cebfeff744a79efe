/*
 * Shows a full-screen "Time is up" screen when a timer or reminder ends. onCreate fills the title,
 * interval text and date from the intent extras, makes the heading blink and starts
 * AlarmPlayerService for the sound. The stop button, Back and onPause each stop that service and
 * finish the activity. onNewIntent and resetData refresh the text in place for a later alarm. The
 * sound comes from the service; the local MediaPlayer gets a source only in audioPlayer.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.Utils;

public class Ma10StopAlarmDialog extends Activity {

    private Context mContext;
    private PTextView tvTitle;
    private PTextView tvTimeisUp;
    private PTextView tvTime;
    private PTextView tvDate;
    private String title;
    private String interval;
    private PTextView stopAlarm;
    private String type;
    private MediaPlayer mp;
    private Uri soundUri;
    private ImageButton ibView;
    private long millis;
    private Calendar cal;
    private String fDate;
    private RelativeLayout llMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // A restored instance finishes at once, so the screen and its sound start only from a
        // fresh launch.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.ma10_stop_alarm_dialog);
            tvTitle = (PTextView) findViewById(R.id.tvTitle);
            tvTime = (PTextView) findViewById(R.id.tvTimeTitle);
            ibView = (ImageButton) findViewById(R.id.ibview);
            tvTimeisUp = (PTextView) findViewById(R.id.tvTimeisUp);
            tvDate = (PTextView) findViewById(R.id.tvDateTitle);
            llMain = (RelativeLayout) findViewById(R.id.llParentMain);
            // ARGB with alpha 0xcc, which is black at about 80% opacity, so the screen behind
            // shows through.
            llMain.setBackgroundColor(Color.parseColor("#cc000000"));
            cal = Calendar.getInstance();

            // "interval" is shown as text exactly as given; "type" chooses between the timer and
            // reminder layouts.
            title = getIntent().getStringExtra("description");
            interval = getIntent().getStringExtra("interval");
            type = getIntent().getStringExtra("type");
            millis = getIntent().getLongExtra("millis", 0);

            tvTime.setText(interval);
            tvTimeisUp.setText("Time is up");
            tvTitle.setText(title);
            tvTitle.setTextSize(35);
            tvTitle.setTypeFace(5);

            Date date = cal.getTime();
            // Three y's still print the full year, after the abbreviated month and two-digit day.
            SimpleDateFormat format2 = new SimpleDateFormat("MMM dd yyy");
            fDate = format2.format(date);
            tvDate.setText("" + fDate);

            // The intent must carry a "type" extra, because a null type throws here; the match is
            // case-insensitive.
            if (type.equalsIgnoreCase("timer")) {
                // Timers hide the date and swap in the timer icon; other types keep the date
                // visible.
                tvDate.setVisibility(View.GONE);
                ibView.setImageDrawable(getResources().getDrawable(R.drawable.timer_w_));
                Utils.Logv("imageview", "imageview_timer");
            } else {
                tvDate.setVisibility(View.VISIBLE);
            }

            stopAlarm = (PTextView) findViewById(R.id.btnStopAlarm);
            tvTime.setTextSize(60);
            tvTime.setTypeFace(5);
            tvTimeisUp.setTextSize(25);
            tvTimeisUp.setTypeFace(7);
            tvDate.setTextSize(25);
            tvDate.setTypeFace(7);
            stopAlarm.setTextSize(35);
            stopAlarm.setTypeFace(7);
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            mp = new MediaPlayer();

            // Fades from 0 to 1 over 300 ms after a 20 ms offset, then reverses with no end, so
            // the heading blinks until the screen closes.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            tvTimeisUp.startAnimation(animation);
            playAudio();
            // Stops the local player and the sound service, then finishes; onDestroy releases the
            // player afterwards.
            stopAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mp.stop();
                    stopAudio();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        title = intent.getStringExtra("description");
        interval = intent.getStringExtra("interval");
        type = intent.getStringExtra("type");
        millis = getIntent().getLongExtra("millis", 0);

        tvTime.setText(interval);
        tvTimeisUp.setText("Time is up");
        tvTitle.setText(title);
        tvDate.setText("" + fDate);

        if (type.equalsIgnoreCase("timer")) {
            tvDate.setVisibility(View.GONE);
            ibView.setImageDrawable(getResources().getDrawable(R.drawable.timer_w_));
            Utils.Logv("imageview", "imageview_timer");
        } else {
            tvDate.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause has already run and finished the activity by the time this is called.
        mp.stop();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mp.stop();
        stopAudio();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground in any way, such as the screen turning off or another app
        // opening, silences the alarm and closes the screen, so it does not linger in the
        // background.
        mp.stop();
        stopAudio();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service stop is repeated here so the sound ends on every path that destroys the
        // activity.
        if (mp != null)
            mp.release();
        stopAudio();
    }

    /**
     * Updates the text and icon for another alarm; the date and its visibility are left unchanged.
     */
    public void resetData(String description, String interval, String timerReminderType) {
        this.title = description;
        this.interval = interval;
        this.type = timerReminderType;
        Utils.Logv("queue", "queue_resetData_description : " + description + "interval :" + interval + "timerRemindertype :" + timerReminderType);
        tvTitle.setText(description);
        tvTime.setText(interval);
        if (type.equalsIgnoreCase("timer")) {
            ibView.setImageDrawable(getResources().getDrawable(R.drawable.timer_w_));
        }
    }

    public void playAudio() {
        // AlarmPlayerService owns the sound; playAudio and stopAudio start and stop it with the
        // same explicit component.
        Intent serviceIntent = new Intent(Ma10StopAlarmDialog.this, AlarmPlayerService.class);
        startService(serviceIntent);
    }

    public void stopAudio() {
        Intent serviceIntent = new Intent(Ma10StopAlarmDialog.this, AlarmPlayerService.class);
        stopService(serviceIntent);
    }

    /**
     * Plays a Uri through the local player using mContext as the source context; any failure is
     * printed and the method returns.
     */
    public void audioPlayer(Context context, Uri soundUri) {
        try {
            mp.setDataSource(mContext, soundUri);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
