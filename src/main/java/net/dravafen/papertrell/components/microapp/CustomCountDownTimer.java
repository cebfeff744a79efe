package net.dravafen.papertrell.components.microapp;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 *
 * Schedule a countdown until a time in the future, with
 * notifications of time intervals
 *
 * The id of the timer is passed to the constructor and to the onTick & onFinish calls.
 */
public abstract class CustomCountDownTimer {

    private long mStopTimeInFuture;
    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private boolean mCancelled = false;
    private long timeElapsed = 0;
    private String id;


    /**
     * @param id     String i.e. id of the currently running timer
     */

    public CustomCountDownTimer(long millisInFuture, long countDownInterval, String id) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        this.id = id;
    }


    /**
     * Returns the milliseconds that were left at the last handled message, not the time that has
     * passed.
     */
    public final long cancel() {
        mHandler.removeMessages(MSG);
        mCancelled = true;
        return timeElapsed;
    }

    public final synchronized CustomCountDownTimer start() {
        // With no time left, onFinish runs at once on the caller's thread and no message is
        // posted.
        if (mMillisInFuture <= 0) {
            onFinish(id);
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        // mCancelled is cleared after the first message is posted; this is still in time because
        // that message runs later on the handler's thread.
        mCancelled = false;
        return this;
    }


    public abstract void onTick(long millisUntilFinished, String id);

    public abstract void onFinish(String id);

    /**
     * returns current tick value of the running timer
     *
     * @return long current tick value of running timer
     */
    public long getCurrentTick() {
        return timeElapsed;
    }

    private static final int MSG = 1;


    /**
     * A Handler built without a Looper binds to the thread that creates the timer, which therefore
     * needs a Looper, and every callback runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CustomCountDownTimer.this) {

                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                // Despite its name, timeElapsed holds the time remaining, e.g. 4000 with 4 s to
                // go.
                timeElapsed = millisLeft;
                if (millisLeft <= 0) {
                    onFinish(id);
                } else if (millisLeft < mCountdownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft, id);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    // The check sits only on this branch, so a cancel made inside onTick stops the
                    // loop; the short final delay above is posted without it.
                    if (!mCancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
