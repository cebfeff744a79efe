/*
 * Runs countdown timers, one per id, inside a started Android service and reports their lifecycle
 * through broadcasts on INTENT_COUNT_DOWN. Each onStartCommand call acts on one timer id. A reset
 * or force-stop cancels that timer. A start for an id that is already running pauses it and stores
 * the remaining time in the MA10 table. Any other start creates a CustomCountDownTimer that ticks
 * once a second. Running timers live in the static mapRunningTimer, which getCountOf and each
 * timer's onFinish also use, and the service stops itself when that map is empty after a stop,
 * pause or finish.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class Ma10IntentService extends Service {

    private static final String TAG = "MA10IntentService";
    /**
     * Static, so the timers outlive a single service instance; it is keyed by timer id, and
     * whether an id is present is what lets onStartCommand tell a pause from a start.
     */
    public static HashMap<String, CustomCountDownTimer> mapRunningTimer = new HashMap<String, CustomCountDownTimer>();
    private DBProcessor dbProcessor;
    /**
     * Set only in onCreate's fallback path.
     */
    private String MA10_TABLE_NAME;
    /**
     * Holds what cancel() returned for the most recently paused timer; it is broadcast as
     * EXTRA_TIME_RESUME and written to TimeRemaining.
     */
    private long timeElapsed = 0;
    public static final String EXTRA_TIMER_COUNT = "count";
    public static final String EXTRA_END_TIME_VALUE = "endTimeValue";
    public static final String EXTRA_EVENT_TYPE = "eventtype";
    public static final String EXTRA_TIME_REMAINING = "timeRemaining";
    public static final String EXTRA_TIME_RESUME = "timeRemainingForResume";
    public static final String EXTRA_TIMER_ID = "id";
    public static final int EVENT_TYPE_ON_START = 1;
    public static final int EVENT_TYPE_ON_TICK = 2;
    public static final int EVENT_TYPE_ON_FINISH = 3;
    public static final int EVENT_TYPE_ON_PAUSE = 4;
    public static final int EVENT_TYPE_ON_RESET = 5;
    public static final int EVENT_TYPE_ALARM = 6;
    public static final String INTENT_COUNT_DOWN = "net.dravafen.papertrell.timer.receiver";
    /**
     * Set true by every tick; nothing in this class sets it back to false.
     */
    public static boolean isCounting = false;
    private String instanceId;
    /**
     * Taken from the "tableName" extra of the first intent that has one and kept afterwards, so
     * this instance ignores the table names in later intents; the pause and finish UPDATEs use it.
     */
    private String ma10Tablename;
    @Override
    public void onCreate() {
        super.onCreate();
        // If building DBProcessor throws, the catch rebuilds the PapyrusConst book globals from
        // MA10's stored preferences and opens the book's sqlite file directly; dbProcessor stays
        // null, so the pause and finish paths skip their DB writes.
        try {
            dbProcessor = initDB(getApplicationContext());
        } catch (Exception e) {
            instanceId = MA10.getInstanceId(getApplicationContext());
            PapyrusConst.CURRENT_BOOK_ID = MA10.getBookId(getApplicationContext());
            PapyrusConst.PAPYRUS_BASE_DIRECTORY = MA10
                    .getFromStoredBaseDirPref(getApplicationContext());
            PapyrusConst.APP_NAME = MA10.getBookName(getApplicationContext());
            Utils.Logv("instanceId", "instanceId_onreboot : " + instanceId);
            // For example, base directory "/d" and book id "7" give
            // "/d/7/PapertrellExtras.sqlite".
            File fl = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY
                    + "/" + PapyrusConst.CURRENT_BOOK_ID + "/"
                    + "PapertrellExtras.sqlite");
            Utils.Logv("Alarm_receiver", "Alarm_receiver : dbfile" + fl);

            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fl, null);

            // Hyphens are stripped from the instance id, so "ab-cd" gives "MA10_abcd"; a null id
            // leaves just "MA10_".
            MA10_TABLE_NAME = "MA10_"
                    + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");
            Utils.Logv("Alarm_receiver", "Alarm_receiver ");
            db.rawQuery("", null);
        }
    }

    private DBProcessor initDB(Context context) {
        return new DBProcessor(context, 1);
    }

    /**
     * Returns the running timer's current tick, or 0 when the id has no entry, so a stopped,
     * paused or finished timer reads 0.
     */
    public static long getCountOf(final String id) {
        if (mapRunningTimer.containsKey(id)) {
            CustomCountDownTimer mp = mapRunningTimer.get(id);
            return mp.getCurrentTick();
        } else {
            return 0;
        }
    }

    /**
     * Formats an absolute epoch time as day/month/year in the default time zone, with a new
     * formatter on each call.
     */
    public static String getDateFromMillis(long millis) {
        SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
        Date dateTime = new Date(millis);
        return format2.format(dateTime);
    }

    /**
     * Treats millis as a duration, so hours are not wrapped at 24, and minutes and seconds are
     * what is left after whole hours and minutes; for example 3,723,000 ms gives 1 hour, 62−60=2
     * minutes and 3723−3720=3 seconds, printed as "01:02:03".
     */
    public static String getTimeFromMillis(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),

                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // Every branch is keyed on this id; an intent with no extras throws here, the catch
            // below swallows it, and the command does nothing.
            final String idParam = intent.getExtras().getString(EXTRA_TIMER_ID);

            if (ma10Tablename == null) {
                ma10Tablename = intent.getExtras().getString("tableName");
            }

            Utils.Logv(TAG, "TEST 111");
            boolean onlyStopTimer = intent.getBooleanExtra("forceStopOnly", false);
            // isStop is true for a reset or a force-stop; only a reset also broadcasts ON_RESET
            // and then goes down the stop-only path.
            boolean isStop = (intent.getBooleanExtra("isReset", false) || onlyStopTimer) ? true : false;
            boolean isReset = intent.getBooleanExtra("isReset", false);
            // The timer is cancelled and removed first, so the containsKey check below cannot take
            // a stopped timer for a running one and pause it.
            if (isStop && mapRunningTimer.containsKey(idParam)) {
                CustomCountDownTimer mp = mapRunningTimer.get(idParam);
                mp.cancel();
                mapRunningTimer.remove(idParam);
            }
            if (isReset) {
                Intent in = new Intent(INTENT_COUNT_DOWN);
                in.putExtra(EXTRA_TIMER_ID, idParam);
                in.putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_ON_RESET);
                sendBroadcast(in);
                // Forcing stop-only keeps a reset from reaching the start branch, which would
                // begin the timer again.
                onlyStopTimer = true;
            }

            if (onlyStopTimer) {
                // The service stays alive while other ids still have timers.
                if (mapRunningTimer.size() <= 0) {
                    stopSelf();
                }

            } else if (mapRunningTimer.containsKey(idParam)) {

                // A start request for an id that is already running works as a pause toggle.
                CustomCountDownTimer mp = mapRunningTimer.get(idParam);
                Utils.Logv(TAG, "TEST 222");
                if (mp != null) {
                    Utils.Logv(TAG, "timeElapsed --> " + timeElapsed);
                    // The value cancel() returns becomes the resume time; the log line above
                    // prints the value from the previous pause.
                    timeElapsed = mp.cancel();
                }
                Utils.Logv(TAG, "TEST 333");
                Intent in = new Intent(INTENT_COUNT_DOWN);
                in.putExtra(EXTRA_TIMER_ID, idParam);
                in.putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_ON_PAUSE);
                in.putExtra(EXTRA_TIME_RESUME, timeElapsed);
                sendBroadcast(in);
                // Status '0' matches STATUS_STOP in TimerRemiderData; the table name is
                // double-quoted and the id is escaped as an SQL string literal.
                final String execute = "update " + quoteIdentifier(ma10Tablename) + " set Status='0',TimeRemaining='" + timeElapsed + "' WHERE Id=" + DatabaseUtils.sqlEscapeString(String.valueOf(idParam));
                if (dbProcessor != null) {
                    dbProcessor.executeDBManagement(execute);
                }
                mapRunningTimer.remove(idParam);
                if (mapRunningTimer.size() <= 0) {
                    stopSelf();
                }
            } else {

                // The countdown length in ms, passed to the timer as its total; a missing extra
                // gives 0.
                final long endTimeValue = intent.getExtras().getLong("interval");
                Intent in = new Intent(INTENT_COUNT_DOWN);
                in.putExtra(EXTRA_TIMER_ID, idParam);
                in.putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_ON_START);
                in.putExtra(EXTRA_END_TIME_VALUE, endTimeValue);
                sendBroadcast(in);

                // Ticks every 1000 ms; the id handed to the constructor comes back to onTick and
                // onFinish.
                CustomCountDownTimer mp = new CustomCountDownTimer(endTimeValue, 1000, idParam) {
                    @Override
                    public void onTick(long millisUntilFinished, String id) {
                        Ma10IntentService.isCounting = true;
                        Utils.Logd(TAG, "on timer tick");
                        // For example, 4,999 ms left gives 4.999, which floors to 4, so the
                        // broadcast count is whole seconds rounded down and sent as a string.
                        double millis = millisUntilFinished * 0.001;
                        int seconds = (int) Math.floor(millis);
                        Utils.Logd("timer in secs", "timer in secs" + seconds + "millis" + millis);
                        Intent in = new Intent(INTENT_COUNT_DOWN);
                        in.putExtra(EXTRA_TIMER_COUNT, String.valueOf(seconds));
                        in.putExtra(EXTRA_TIMER_ID, id);
                        in.putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_ON_TICK);
                        sendBroadcast(in);
                    }

                    @Override
                    public void onFinish(String id) {
                        Utils.Logd(TAG, "on timer finish");
                        // Synchronized on the map, like the put below, so the removal and the
                        // emptiness check cannot interleave with a new registration.
                        synchronized (mapRunningTimer) {
                            mapRunningTimer.remove(id);
                            if (mapRunningTimer.size() <= 0) {
                                stopSelf();
                            }
                        }

                        Intent in = new Intent(INTENT_COUNT_DOWN);
                        in.putExtra(EXTRA_TIMER_ID, id);
                        in.putExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_ON_FINISH);
                        sendBroadcast(in);
                        // Status '2' marks the timer completed with nothing remaining. As in the
                        // pause path, dbProcessor is null-checked here.
                        final String execute = "update " + quoteIdentifier(ma10Tablename) + " set Status='2',TimeRemaining='0' WHERE Id=" + DatabaseUtils.sqlEscapeString(String.valueOf(id));
                        if (dbProcessor != null) {
                            dbProcessor.executeDBManagement(execute);
                        }
                    }
                };

                // The timer is registered before start(), so its onFinish always finds the entry
                // to remove.
                synchronized (mapRunningTimer) {
                    mapRunningTimer.put(idParam, mp);
                }
                mp.start();
            }
        } catch (Exception e) {
        }
        // Any exception above is swallowed, and the return value comes from Service's default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Wraps the name in double quotes and doubles any inside it, so a"b becomes "a""b"; a null
     * name becomes "null" through String.valueOf.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }


}
