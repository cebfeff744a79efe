/*
 * Plays a single audio file whose path arrives as an intent extra, starting as soon as the
 * activity is created, with a seek bar and a play/pause toggle. A Handler re-posts the
 * notification Runnable every second while the player is playing. When playback has stopped, that
 * loop ends, pauses the player and shows the play icon. On completion the player is reset and
 * prepared again, so the same file can be replayed from the bar position. Tapping outside the
 * inner layout, the close button, back and destroy all release the player and remove pending
 * callbacks.
 */
package net.dravafen.papertrell.customviews;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class PAudioPlayer extends Activity {
    /**
     * Intent extra key; its value goes straight to setDataSource, so it must be a path or URI
     * string that MediaPlayer accepts.
     */
    public static final String AUDIO_FILE_NAME = "audioFileName";

    private ImageButton buttonPlayPause;
    private ImageButton buttonClose;
    private SeekBar seekBar;

    /**
     * Button state; buttonClick flips it, and the progress updater and completion listener reset
     * it to false.
     */
    private boolean isPlaying = false;
    private String audioFile;

    private LinearLayout ll, llParent;
    private Context mContext;

    private Handler handler = new Handler();
    /**
     * Each run calls startPlayProgressUpdater, which may post this Runnable again, forming the
     * once-a-second loop.
     */
    private Runnable notification = new Runnable() {
        public void run() {
            startPlayProgressUpdater();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audioplayer);
        Utils.setHardWareFlags(this.getWindow());
        DisplayUtils.setScreenConfiguration(this);

        // init must run first because initViews uses the buttons and seek bar it looks up; the
        // extra must be read before initViews prepares the player.
        init();
        audioFile = getIntent().getStringExtra(AUDIO_FILE_NAME);

        initViews();

        // setOnClickListener makes ll clickable even with a null listener, so taps inside the
        // inner layout are consumed and never reach llParent's close handler.
        ll.setOnClickListener(null);
        llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // finish is reached only while a player exists; after release the field is
                    // null.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        PAudioPlayer.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (handler != null) {
                        handler.removeCallbacks(notification);
                        // Nulling the handler ends the progress loop for good.
                        handler = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        PAudioPlayer.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (handler != null) {
                        handler.removeCallbacks(notification);
                        handler = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void init() {
        mContext = this;

        ll = findViewById(R.id.ll);
        llParent = findViewById(R.id.llParent);
        this.seekBar = findViewById(R.id.seekBar);
        this.buttonPlayPause = findViewById(R.id.btn_play_pause);
        this.buttonClose = findViewById(R.id.btn_close);
    }

    private MediaPlayer mediaPlayer;

    private void initViews() {
        this.buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick();
            }
        });

        // prepare is synchronous; any failure, such as a missing extra or unreadable file, is
        // printed, playback never starts and the seek bar keeps its default maximum.
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepare();

            mediaPlayer.start();
            this.seekBar.setMax(mediaPlayer.getDuration());
            // The player has just started, so the updater sees it playing and schedules the next
            // tick.
            startPlayProgressUpdater();

            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false so the SeekBar still moves its thumb; seekChange runs on every touch event
        // of the gesture.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekChange(v);
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {

                // reset returns the finished player to the idle state; setting the source and
                // preparing again lets the play button restart it.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioFile);
                    mediaPlayer.prepare();
                    seekBar.setMax(mediaPlayer.getDuration());

                    isPlaying = false;

                    PAudioPlayer.this.buttonPlayPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buttonClick();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Progress is in milliseconds, since the bar maximum is the duration. This is also where a
     * stop is detected: after completion isPlaying() is false, so no new tick is posted, the flag
     * clears and the play icon is shown.
     */
    public void startPlayProgressUpdater() {

        seekBar.setProgress(mediaPlayer.getCurrentPosition());

        if (mediaPlayer.isPlaying()) {
            handler.postDelayed(notification, 1000);
        } else {
            isPlaying = false;
            mediaPlayer.pause();
            buttonPlayPause.setImageResource(R.drawable.button_grey_play);
        }

    }

    /**
     * Seeks only while playing; while paused, buttonClick applies the bar position when playback
     * resumes.
     */
    private void seekChange(View v) {
        if (mediaPlayer.isPlaying()) {
            SeekBar sb = (SeekBar) v;
            mediaPlayer.seekTo(sb.getProgress());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (handler != null) {
                handler.removeCallbacks(notification);
                handler = null;
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void onDestroy() {
        // The handler can already be null after the close paths, and the player may already have
        // been released there.
        if (handler != null) {
            handler.removeCallbacks(notification);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Resuming seeks to the bar position first, so a thumb moved while paused takes effect, then
     * restarts the progress loop.
     */
    private void buttonClick() {

        isPlaying = !isPlaying;

        if (isPlaying) {
            buttonPlayPause.setImageResource(R.drawable.button_grey_pause);
            mediaPlayer.seekTo(seekBar.getProgress());
            mediaPlayer.start();

            startPlayProgressUpdater();
        } else {
            buttonPlayPause.setImageResource(R.drawable.button_grey_play);
            mediaPlayer.pause();
        }
    }
}
