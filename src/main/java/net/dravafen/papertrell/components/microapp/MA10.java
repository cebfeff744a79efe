/*
 * Lists timers and alarms kept in one SQLite table per component instance, and runs add, clear,
 * start, pause, resume, reset, delete and toggle actions on them. onCreate registers a receiver
 * for timer broadcasts, creates the table, and applies any add or clear command passed in the
 * launch bundle. A background task then parses the component properties, loads the rows of one
 * type into a shared static list, and builds the list adapter. Row actions arrive through
 * buttonClicked, which writes StartTime, EndTime and Status to the table and sends intents to
 * Ma10IntentService; broadcasts coming back keep the list and table in step. Instance, book and
 * path values saved to shared preferences let onDeviceReboot and executeInComponent reach the same
 * table without this screen.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are static, among them the table name, the row list and the preferences handle.
 * Whatever sets them last (initDB, resetAlarmOnReboot or bindList) decides what every later query
 * and adapter call sees, in this instance or any other.
 */
public class MA10 extends Activity {

    /**
     * Values of the "method" extra. parseExtraData and parseJson compare them ignoring case.
     */
    public static final String METHOD_CLEAR_REMINDER = "cleardata";
    public static final String METHOD_ADD_REMINDER = "addreminder";
    /**
     * Values written to and matched against the Type column. bindList lowercases the requested
     * type before it filters on it.
     */
    public static final String TYPE_ALARM = "alarm";
    public static final String TYPE_TIMER = "timer";
    /**
     * Built as "MA10_" plus the instance id with its dashes removed. It is assigned in initDB and
     * in resetAlarmOnReboot, and every query string in the class reads it.
     */
    public static String MA10_TABLE_NAME;
    public static String SELECTED_TYPE = TYPE_TIMER;
    public static String backgroundImage;
    public static String headerImage;
    public static String textAddrecords;
    /**
     * These ids are set on the two tab ImageButtons in init so the tab click switch can match
     * v.getId(). selectedTabID holds one of the two values.
     */
    public static final int BTN_TIMER_ID = 1;
    public static final int BTN_ALARM_ID = 2;
    /**
     * Request codes for the MA10AddNew editor. onActivityResult reloads the current tab for either
     * code, but only ADD_NEW_ITEM may call setAdapter.
     */
    private static final int ADD_NEW_ITEM = 0x01;
    private static final int UPDATE_ITEM = 0x02;
    /**
     * One list shared with the adapter. bindList clears and refills this same object, so the
     * adapter keeps its reference, and the positions stored in row view tags index into it.
     */
    private static ArrayList<TimerRemiderData> arrTimerReminderDBData = new ArrayList<TimerRemiderData>();
    /**
     * Handle to the "ma10InstanceId" preferences file. The store methods write through it, so
     * init, initDB or onDeviceReboot must assign it before any of them runs.
     */
    private static SharedPreferences mSharedPreferences;
    SQLiteDatabase myDataBaseReboot = null;
    private Drawable drSelector;
    private int selectedTabID = 1;
    private ImageButton btnTimer, btnAlarm, btnAddNew;
    private LinearLayout llbtnlayout;
    /**
     * Maps the id of each timer added with startNow true to its index in the list. bindList moves
     * each index to the row's loaded position on the first bind, and setAdapter starts those
     * timers once.
     */
    private HashMap<String, Integer> hmapStartNowIds = new HashMap<String, Integer>();
    /**
     * Id of the last element handled by the add command. setAdapter scrolls the new list to that
     * row.
     */
    private String IdFromInternalLink = "";
    private GlideLib glideLib;
    private Context mContext;
    private int headerTxtColor;
    private ImageView ivBG, ivHeaderBG, ivheaderShadow;
    private ComponentData componentData;
    private ProgressDialog pdDialog;
    private DBProcessor dbProcessor;
    private String headerTitle;
    private String instanceId;
    private String methodName;
    private String showHeaderTitle;
    private int btnTextColor;
    private HashMap<String, Object> mapExtras = new HashMap<>();
    private HashMap<String, String> mapProperties = new HashMap<>();
    private ListView lvContent;
    private PTextView tvHeaderTitle, tvaddrecords;
    private MA10Adapter ma10AdapterItems;
    private String internalLink;
    /**
     * Stays true until the first adapter is built. It lets bindList remap the start-now indexes
     * and lets setAdapter start, re-arm and resume items only once per activity.
     */
    private boolean isBindingFirstTime = true;
    private String reminderType;
    private boolean isListItemClicked = false;
    /**
     * Taken from the "remindertype" extra. When set, it overrides the ReminderType property for
     * the first load and for the tab highlight.
     */
    private String reminderTypeInternallink;
    /**
     * Receives broadcasts with the action registered in onCreate. The "id" extra names a row, and
     * "eventtype" selects the update: 1 started, 2 tick, 3 finished, 4 paused, 5 reset, 6 alarm
     * done.
     */
    private BroadcastReceiver timerreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utils.Logv("onALarmFinished", "onALarmFinished_Ma10_firstLine");
            try {
                String id = intent.getStringExtra("id");
                int eventType = intent.getIntExtra("eventtype", 0);

                // Only ids in the list now loaded are handled, so events for rows of the other tab
                // are dropped. Before the adapter exists this call throws, and the catch at the
                // end logs it.
                if (ma10AdapterItems.getPositionById(
                        id) > -1) {
                    // The alarm date and time read from MA10AddNew are copied onto the row for
                    // every event type, before the switch picks one.
                    arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).setAlarmDate(MA10AddNew.getAlarmDate());
                    arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).setAlarmTime(MA10AddNew.getAlarmTime());
                    switch (eventType) {
                        case 1:
                            long endTimeValue = intent.getLongExtra("endTimeValue", 0);
                            if (ma10AdapterItems != null)
                                ma10AdapterItems.updateOnTimerStart(id, endTimeValue);
                            break;

                        case 2:
                            String count = intent.getStringExtra("count");
                            Utils.Logd("on timer received", "on timer received" + id + ":count:" + count);
                            if (ma10AdapterItems != null)
                                ma10AdapterItems.updateTimerCount(id, count);
                            break;
                        case 3:
                            if (ma10AdapterItems != null)
                                ma10AdapterItems.updateOnTimerFinish(id);
                            // A finished timer is stored as Status 2 with TimeRemaining 0.
                            // resetAlarmOnReboot writes the same values for a running timer whose
                            // end has already passed.
                            String query = "update " + MA10_TABLE_NAME + " set Status='" + 2 + "',TimeRemaining='" + 0 + "' WHERE Id='" + escapeSql(id) + "'";
                            dbProcessor.executeDBManagement(query);
                            break;
                        case 4:
                            long timeRemainingForResume = intent.getLongExtra("timeRemainingForResume", 0);
                            Utils.Logv("on timer paused in Ma10", "on timer paused in Ma10: " + timeRemainingForResume);
                            // The remaining time is also saved in memory, because resume (action 2
                            // in buttonClicked) reads it from the list row. For example, a pause
                            // with 90000 ms left writes Status 0 and TimeRemaining '90000'.
                            arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).setTimeRemaining(timeRemainingForResume);

                            if (ma10AdapterItems != null)
                                ma10AdapterItems.updateOnTimerPause(id, timeRemainingForResume);
                            String queryTimeRemaining = "update " + MA10_TABLE_NAME + " set Status='" + 0 + "',TimeRemaining='" + timeRemainingForResume + "' WHERE Id='" + escapeSql(id) + "'";
                            dbProcessor.executeDBManagement(queryTimeRemaining);
                            break;
                        case 5:
                            if (ma10AdapterItems != null)
                                ma10AdapterItems.updateonTimerReset(id);
                            break;
                        case 6:

                            Utils.Logv("onALarmFinished", "onALarmFinished_Ma10");
                            if (ma10AdapterItems != null) {
                                Utils.Logv("onALarmFinished111", "onALarmFinished_Ma10_inside");
                                // Alarm completion is shown only when the row's type is alarm; for
                                // a timer this event changes nothing.
                                if (arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(id)).getType().equalsIgnoreCase(TYPE_ALARM))
                                    ma10AdapterItems.updateOnAlarmComplete(id);
                            }

                            break;
                    }
                }
            } catch (Exception ex) {

                CustomLog.writeCustomLog("MA10 timerreceiver BroadCast:- " + ex.getMessage());
            }
        }
    };
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked tab is recorded first, because onActivityResult works out which type to
            // reload from selectedTabID.
            selectedTabID = v.getId();

            switch (v.getId()) {
                case BTN_ALARM_ID:

                    Utils.Logv("firstTime", "firstTime_onAlarmButton");
                    try {
                        SELECTED_TYPE = TYPE_ALARM;

                        // Clicks arrive on the main thread, so runOnUiThread runs its block at
                        // once, right after bindList has refilled the shared list. setAdapter
                        // builds the adapter on its first call and otherwise only notifies it.
                        bindList(TYPE_ALARM);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAdapter();
                                lvContent.invalidate();
                                ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
                                setButtonStatus(TYPE_ALARM);
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        Utils.Loge("onTimerCatch", "onTimerCatch " + e);
                        CustomLog.writeCustomLog("MA10 onTimerCatch:- " + e);
                        e.printStackTrace();
                    }

                    break;

                case BTN_TIMER_ID:
                    Utils.Logv("firstTime", "firstTime_onTimerButton");

                    try {

                        SELECTED_TYPE = TYPE_TIMER;

                        bindList(TYPE_TIMER);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAdapter();
                                lvContent.invalidate();
                                ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
                                setButtonStatus(TYPE_TIMER);

                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        CustomLog.writeCustomLog("MA10 onTimerCatch:- " + e);
                        e.printStackTrace();
                    }
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates this activity from saved state it closes itself instead of
        // rebuilding the list.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.ma10);
        mContext = MA10.this;
        Utils.Logv("firstTime", "firstTime_onCreate");
        // The receiver is registered before anything can start a timer, and onDestroy unregisters
        // it.
        IntentFilter intentFilter = new IntentFilter(
                "net.dravafen.papertrell.timer.receiver");
        registerReceiver(timerreceiver, intentFilter);
        Utils.setHardWareFlags(getWindow());
        DisplayUtils.setScreenConfiguration(MA10.this);
        Bundle bundlefromIntent = getIntent().getBundleExtra("BundleExtra");
        // The order matters: init reads instanceId from the component data, initDB needs
        // instanceId for the table name, and parseExtraData needs dbProcessor and MA10_TABLE_NAME
        // to run the add or clear command.
        init();
        configUI();
        dbProcessor = initDB(mContext, false);
        parseExtraData(bundlefromIntent);

        // Properties are parsed and the rows loaded off the main thread, and the adapter is
        // created in that task's onPostExecute. The add-button listener is set straight away,
        // before the task ends.
        AsyncTaskExecutor.executeConcurrently(new ParsepropertiesAsync(), new Void[]{});
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That is the case when onCreate returned early on a restore.
        try {
            unregisterReceiver(timerreceiver);
        } catch (IllegalArgumentException e) {
            CustomLog.writeCustomLog("MA10 onDestroy:- " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void parseExtraData(Bundle bundle) {

        if (bundle != null) {
            // The "hashMapExtra" map carries the command. "contextKey" becomes the link for added
            // items that have none, and "remindertype" picks the first tab.
            mapExtras = (HashMap<String, Object>) bundle
                    .getSerializable("hashMapExtra");
            if (mapExtras != null) {

                if (mapExtras.containsKey("contextKey")) {
                    internalLink = mapExtras.get("contextKey").toString();
                }

                Object methodObj = mapExtras.get("method");
                if (mapExtras.get("remindertype") != null) {
                    reminderTypeInternallink = (String) mapExtras.get("remindertype");
                    if (reminderTypeInternallink.equalsIgnoreCase(TYPE_TIMER)) {
                        selectedTabID = BTN_TIMER_ID;
                    } else if (reminderTypeInternallink.equalsIgnoreCase(TYPE_ALARM)) {
                        selectedTabID = BTN_ALARM_ID;
                    }
                }
                if (methodObj != null) {
                    methodName = (String) mapExtras.get("method");

                    try {
                        if (methodName.equalsIgnoreCase(METHOD_CLEAR_REMINDER)) {

                            // Clear with a "param" array deletes only the listed ids. Without it,
                            // every id in the table has its alarm stopped, running timers are
                            // stopped too, and then the whole table is dropped, not emptied.
                            if (mapExtras.containsKey("param")) {

                                parseJson(new JSONArray(
                                        mapExtras.get("param").toString()));
                            } else {
                                DBProcessor dbProcessor = new DBProcessor(mContext, 1);
                                // Uses a DBProcessor of its own and rebuilds the table name from
                                // instanceId with String.replace. This gives the same name initDB
                                // builds whenever instanceId is not null.
                                Cursor idCursor = dbProcessor.executeQuery("select Id from 'MA10_" + instanceId.replace("-", "") + "'");
                                if (idCursor != null) {
                                    while (idCursor.moveToNext()) {
                                        String clearId = idCursor.getString(0);
                                        MA10AddNew.setOrStopAlarm(false, mContext, clearId, 0, "", "", "", true);
                                        // A running timer is stopped and its alarm cancelled, as on delete.
                                        if (Ma10IntentService.mapRunningTimer.containsKey(clearId)) {
                                            stopTimer(clearId);
                                            new TimerRemiderData(clearId, "", "", "", "", TYPE_TIMER, "", "", 0, 0).stopTimerAlarm(clearId, mContext);
                                        }
                                    }
                                    idCursor.close();
                                }
                                // Once the table is dropped, only a later initDB call recreates
                                // it, through CREATE TABLE IF NOT EXISTS.
                                dbProcessor
                                        .executeDBManagement("DROP TABLE IF EXISTS MA10_" + instanceId.replace("-", ""));
                                dbProcessor.closeDB();
                            }

                        } else {

                            // Any other method name reads its array from "parameters". parseJson
                            // acts only on the add and clear methods and ignores the rest.
                            parseJson(new JSONArray(mapExtras.get("parameters")
                                    .toString()));

                        }
                    } catch (JSONException e) {
                        CustomLog.writeCustomLog("MA10 parseExtraData :- " + e);
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Reads "H:M:S" with any number of digits per field. For example "01:30:15" gives 3600000 +
     * 1800000 + 15000 = 5415000 ms. Input that does not match shows a toast and returns 0, so
     * mContext must be set before the call.
     */
    public long convertTimeformatToMillis(final String inputString) {
        final Pattern timePattern = Pattern.compile("(\\d+):(\\d+):(\\d+)");
        final Matcher matchedTimePat = timePattern.matcher(inputString);
        long totalMillis = 0;

        if (matchedTimePat.matches()) {
            final int hrs = Integer.parseInt(matchedTimePat.group(1));
            final int min = Integer.parseInt(matchedTimePat.group(2));
            final int secs = Integer.parseInt(matchedTimePat.group(3));

            // Only the hours term is widened to long by 60L; the minutes and seconds products are
            // computed in int before they are added.
            totalMillis = (hrs * 60L * 60 * 1000) + (min * 60 * 1000)
                    + (secs * 1000);
            System.out.println("hrs="
                    + hrs
                    + " min="
                    + min
                    + " ms="
                    + (totalMillis));

        } else {

            Utils.showToast(mContext, "Bad Time Format");
        }

        return totalMillis;
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, so it's becomes
     * it''s. A null input returns null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Every service intent gets the current table name before it is sent. A failure to start the
     * service is logged, not thrown.
     */
    private void startTimerService(Intent intent) {
        try {
            intent.putExtra("tableName", MA10_TABLE_NAME);
            startService(intent);
        } catch (Exception ex) {

            CustomLog.writeCustomLog("MA10 Start Timer Service:- " + ex.getMessage());
        }
    }

    /**
     * Parses the date as day/month/year and the time as H:M:S, in the device's default time zone.
     * A part that fails to match leaves its fields at 0 and only prints a message.
     */
    public long convertDateTimeFormatToMillis(final String inputDate, final String time) {
        final Pattern pattern = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");
        final Pattern timePattern = Pattern.compile("(\\d+):(\\d+):(\\d+)");
        final Matcher matcher = pattern.matcher(inputDate);
        final Matcher match = timePattern.matcher(time);

        int month = 0, day = 0, year = 0, hrs = 0, min = 0, sec = 0;

        if (matcher.matches()) {
            day = Integer.parseInt(matcher.group(1));
            month = Integer.parseInt(matcher.group(2));
            year = Integer.parseInt(matcher.group(3));
        } else {

            System.out.println("Bad Date Format");
        }

        if (match.matches()) {
            hrs = Integer.parseInt(match.group(1));
            min = Integer.parseInt(match.group(2));
            sec = Integer.parseInt(match.group(3));
        } else {

            System.out.println("Bad Time Format");
        }

        final Calendar goal = Calendar.getInstance();

        // Calendar months count from 0, hence month - 1. set does not clear the millisecond field,
        // so the result keeps the current instant's milliseconds, up to 999 ms past the whole
        // second.
        goal.set(year, month - 1, day, hrs, min, sec);

        return goal.getTimeInMillis();
    }

    /**
     * Each array element is handled inside its own try, so a bad element is logged and the loop
     * carries on with the next one.
     */
    private void parseJson(JSONArray arraymethod) {
        if (methodName.equalsIgnoreCase(METHOD_ADD_REMINDER)) {
            for (int i = 0; i < arraymethod.length(); i++) {
                try {

                    JSONObject object = arraymethod.getJSONObject(i);
                    String id = object.getString("id");

                    // getString throws when a key is missing, so every add element needs id,
                    // papertrellInternalLink, time, title, type, date and startNow, even where the
                    // type never uses that value.
                    String papertrellInternalLink = object.getString("papertrellInternalLink");
                    // An empty link falls back to the launch "contextKey" value. The link is then
                    // UTF-8 encoded for storage, and bindList decodes it on load.
                    if (papertrellInternalLink == null || papertrellInternalLink.equalsIgnoreCase(""))
                        if (internalLink != null)
                            papertrellInternalLink = internalLink;

                    papertrellInternalLink = Encoder.utf8Encode(papertrellInternalLink);
                    String time = object.getString("time");

                    String title = object.getString("title");
                    String type = object.getString("type");
                    String date = object.getString("date");
                    String startNow = object.getString("startNow");

                    long endTimeValue = 0;
                    long startTimeValue = 0;
                    long alarmTimeValue = 0;
                    String eventIdentifier = "";
                    String query = "";

                    // Overwritten on each element, so after the loop it holds the id of the last
                    // element that got this far.
                    IdFromInternalLink = id;
                    if (type.equalsIgnoreCase(TYPE_TIMER)) {

                        // Any casing of "true" starts the timer now. For example, time "00:05:00"
                        // at instant T gives StartTime T and EndTime T + 300000. The row is still
                        // inserted with Status 0, and setAdapter starts it later through the
                        // recorded index.
                        if (startNow.equalsIgnoreCase("true")) {


                            long rightNow = System.currentTimeMillis();
                            long timeInMillis = convertTimeformatToMillis(time);

                            endTimeValue = rightNow + timeInMillis;
                            startTimeValue = rightNow;

                            hmapStartNowIds.put(id, i);
                            Utils.Logd("endTime", "endTime" + endTimeValue + ":timeInMillis"
                                    + timeInMillis + ":startTime" + startTimeValue);

                        }

                        // A timer row starts with Status 0 and an empty TimeRemaining, which
                        // bindList reads as 0 when parsing fails.
                        query = "INSERT INTO '"
                                + MA10_TABLE_NAME
                                + "' ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES ("
                                + String.format("'%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s'",
                                escapeSql(id), escapeSql(title), escapeSql(time), String.valueOf(startTimeValue), String.valueOf(endTimeValue),
                                escapeSql(type), escapeSql(papertrellInternalLink), escapeSql(eventIdentifier), 0, "") + ")";

                    } else if (type.equalsIgnoreCase(TYPE_ALARM)) {

                        // For an alarm the EndTime is the moment it goes off and StartTime stays
                        // 0. Its row is stored with Status 1, the on state that buttonClicked
                        // switches between 1 and 0.
                        endTimeValue = convertDateTimeFormatToMillis(date, time);
                        alarmTimeValue = endTimeValue;

                        query = "INSERT INTO '"
                                + MA10_TABLE_NAME
                                + "' ('Id','Title','Interval','StartTime','EndTime','Type','PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES ("
                                + String.format("'%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s'",
                                escapeSql(id), escapeSql(title), escapeSql(time), String.valueOf(startTimeValue), String.valueOf(endTimeValue),
                                escapeSql(type), escapeSql(papertrellInternalLink), escapeSql(eventIdentifier), 1, "") + ")";
                    }

                    // After the insert, setOrStopAlarm gets alarmTimeValue, which is the alarm
                    // instant for alarms and 0 for timers.
                    dbProcessor.executeDBManagement(query);

                    MA10AddNew.setOrStopAlarm(false, mContext, id, alarmTimeValue, "", time, type, false);

                } catch (JSONException e) {
                    e.printStackTrace();

                    CustomLog.writeCustomLog("MA10 parseJson:- " + e.getMessage());
                }
            }
        } else if (methodName.equalsIgnoreCase(METHOD_CLEAR_REMINDER)) {
            for (int i = 0; i < arraymethod.length(); i++) {
                try {

                    JSONObject object = arraymethod.getJSONObject(i);
                    String id = object.getString("id");

                    // A clear by id deletes the row and then stops that id's alarm, through the
                    // same setOrStopAlarm call the full clear uses.
                    String queryClear = "DELETE FROM " + MA10_TABLE_NAME + " WHERE Id ='" + escapeSql(id) + "'";
                    Utils.Logd("PARSEJSON QUERY DELETE", "PARSEJSON QUERY DELETE " + queryClear);
                    dbProcessor.executeDBManagement(queryClear);

                    MA10AddNew.setOrStopAlarm(false, mContext, id, 0, "", "", "", true);

                } catch (Exception e) {
                    e.printStackTrace();

                    CustomLog.writeCustomLog("MA10 parseJson METHOD_CLEAR_REMINDER:- " + e.getMessage());
                }
            }

        }

    }

    /**
     * Reads the current component from a static, so PapyrusConst.CURRENT_COMPONENT_DATA must be
     * set before this activity starts. The instanceId read here is what initDB uses for the table
     * name.
     */
    private void init() {
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);

        tvHeaderTitle = (PTextView) findViewById(R.id.tvTitle);

        instanceId = componentData.getInstanceID();
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        btnTimer = (ImageButton) findViewById(R.id.btnTimer);
        btnAlarm = (ImageButton) findViewById(R.id.btnAlarm);
        llbtnlayout = (LinearLayout) findViewById(R.id.llbtnlayout);
        // A 0x99 alpha value over black gives the tab bar a partly see-through dark background.
        llbtnlayout.setBackgroundColor(Color.parseColor("#99000000"));
        ivBG = (ImageView) findViewById(R.id.ivBG);
        lvContent = (ListView) findViewById(R.id.lvContent);
        btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);

        btnTimer.setOnClickListener(onClick);
        btnAlarm.setOnClickListener(onClick);
        // The ids are changed after the listeners are set; the click switch reads the id when a
        // click happens, so it sees these values.
        btnTimer.setId(BTN_TIMER_ID);
        btnAlarm.setId(BTN_ALARM_ID);
        mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId", mContext.MODE_PRIVATE);
    }

    /**
     * Runs from ParsepropertiesAsync.onPreExecute, before parseProperties assigns headerTxtColor.
     * On first load it therefore sees the field's int default of 0; brightness above 130 picks the
     * hover drawable.
     */
    private void setAddNewBtnBG() {

        if (ColorUtils.getBrightness(headerTxtColor) > 130) {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card_hover));
        } else {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the view at full alpha for true or half
     * alpha for false. clearAnimation first drops any alpha held from before.
     */
    public void setButtonApha(View v, boolean flag) {
        AlphaAnimation alphaUp = new AlphaAnimation(1.0f, 1.0f);
        if (flag) {
            alphaUp = new AlphaAnimation(1.0f, 1.0f);
        } else {
            alphaUp = new AlphaAnimation(1.0f, 0.5f);
        }

        alphaUp.setDuration(0);
        v.clearAnimation();

        alphaUp.setFillAfter(true);
        v.startAnimation(alphaUp);
    }

    /**
     * The add button opens the editor with no title or id, as a new item.
     */
    private void initListener() {
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTimerAlarm(null, null, false);
            }

        });
    }

    /**
     * Any result other than RESULT_OK leaves the list as it is. The type to reload comes from
     * selectedTabID, which the tab clicks and addNewTimerAlarm keep current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != RESULT_OK)
            return;

        if (selectedTabID == BTN_TIMER_ID)
            reminderType = TYPE_TIMER;
        else if (selectedTabID == BTN_ALARM_ID)
            reminderType = TYPE_ALARM;

        // After an add, setAdapter runs only when the reloaded list has rows. The adapter is then
        // notified either way.
        if (requestCode == ADD_NEW_ITEM) {
            try {

                bindList(reminderType);
                if (arrTimerReminderDBData != null) {
                    if (arrTimerReminderDBData.size() > 0) {
                        setAdapter();
                    }
                }
            } catch (UnsupportedEncodingException e) {

                CustomLog.writeCustomLog("MA10 onActivityResult :- " + e);
                e.printStackTrace();
            }
            ma10AdapterItems.notifyDataSetChanged();

        } else if (requestCode == UPDATE_ITEM) {

            try {
                // An update reloads the same shared list in place, so notifying the adapter is
                // enough to show the edit.
                bindList(reminderType);
            } catch (UnsupportedEncodingException e) {

                CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);
                e.printStackTrace();
            }
            ma10AdapterItems.notifyDataSetChanged();

        }


    }

    /**
     * reminderType must be set before this runs. Any value other than timer opens the editor on
     * the alarm tab. An id is passed only when editing, and isUpdate picks the request code.
     */
    private void addNewTimerAlarm(String title, String id, boolean isUpdate) {
        Intent intent = new Intent(mContext, MA10AddNew.class);
        if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {
            selectedTabID = BTN_TIMER_ID;
        } else {
            selectedTabID = BTN_ALARM_ID;
        }
        intent.putExtra("selectedTabValue", selectedTabID);

        if (id != null) {
            intent.putExtra("Id", id);
        }
        if (isUpdate) {
            startActivityForResult(intent, UPDATE_ITEM);
        } else {
            startActivityForResult(intent, ADD_NEW_ITEM);
        }
    }

    /**
     * On a normal start it saves the instance, base directory, book id, name and database path so
     * reboot handling can find the table later. In reboot mode it reads them back and rebuilds
     * PAPYRUS_BASE_DIRECTORY as the stored base directory, "/", and the book id.
     */
    private DBProcessor initDB(Context context, boolean isreboot) {

        mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId", mContext.MODE_PRIVATE);
        if (!isreboot) {

            storeInstanceId(mContext, instanceId);
            storeBaseDirectory(mContext, PapyrusConst.PAPYRUS_BASE_DIRECTORY);
            storeBookId(mContext, PapyrusConst.CURRENT_BOOK_ID);
            storeBookName(mContext, PapyrusConst.APP_NAME);
            storeBookDbPath(mContext);
        } else {
            instanceId = getInstanceId(context);
            PapyrusConst.CURRENT_BOOK_ID = getBookId(mContext);
            String baseDir = getFromStoredBaseDirPref(mContext);
            PapyrusConst.PAPYRUS_BASE_DIRECTORY = baseDir + "/" + PapyrusConst.CURRENT_BOOK_ID;
        }
        DBProcessor dbProcessor2 = new DBProcessor(context, 1);
        // For example, instance id "ab-12-cd" gives "MA10_ab12cd", and a null id gives "MA10_".
        MA10_TABLE_NAME = "MA10_" + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");

        Utils.Logd("ma10Table : ", "ma10Table : " + MA10_TABLE_NAME);

        // Times are stored as epoch milliseconds. In this class a timer's Status is 0 idle or
        // paused, 1 running and 2 finished, while an alarm's Status is 1 on and 0 off.
        // TimeRemaining holds milliseconds as text.
        String strCreateMATable = "CREATE TABLE IF NOT EXISTS '"
                + MA10_TABLE_NAME
                + "'"
                + "("
                + "'Id' TEXT PRIMARY KEY NOT NULL UNIQUE,"
                + "'Title' TEXT ,"
                + "'Interval' TEXT,"
                + "'StartTime' DATETIME,"
                + "'EndTime' DATETIME,"
                + "'Type' TEXT,"
                + "'PapertrellInternalLink' TEXT,"
                + "'EventIdentifier' TEXT,"
                + "'Status' INTEGER DEFAULT 0,"
                + "'TimeRemaining' TEXT" + ")";


        // The table is created only when it is missing, so rows survive from one launch to the
        // next. The settings table is ensured in the same pass.
        dbProcessor2.executeDBManagement(strCreateMATable);
        dbProcessor2.executeDBManagement(Utils.getSettingsTableQuery());

        return dbProcessor2;
    }

    /**
     * The add button and the header background both take the shared top bar height.
     */
    private void configUI() {


        FrameLayout.LayoutParams rlParam = (FrameLayout.LayoutParams) btnAddNew
                .getLayoutParams();
        rlParam.height = PapyrusConst.layoutHeights.getTopBarHeight();
        btnAddNew.setLayoutParams(rlParam);

        rlParam = (FrameLayout.LayoutParams) ivHeaderBG.getLayoutParams();
        rlParam.height = PapyrusConst.layoutHeights.getTopBarHeight();

        ivHeaderBG.setLayoutParams(rlParam);

    }

    /**
     * Runs on the main thread through onProgressUpdate, after parseProperties has filled in the
     * image paths, title and colours. Images may be up to 50 px wider than the display, and the
     * title gets the display width minus 150 px.
     */
    private void setUI() {
        DisplayUtils.setCurrentScreenDimension(mContext);
        Bundle bundle = new Bundle();
        bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(mContext, backgroundImage, ivBG, bundle);
        glideUtils.setHeaderImage(mContext, headerImage, ivHeaderBG, bundle);

        TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor,
                headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150,
                showHeaderTitle);

        tvaddrecords.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                    }
                });
        tvaddrecords.setText(textAddrecords);

    }

    /**
     * The chosen tab's button is shown at full alpha and the other at half. A type that is neither
     * timer nor alarm leaves both as they are.
     */
    private void setButtonStatus(String dataLoadingtab) {

        if (dataLoadingtab.equalsIgnoreCase(TYPE_TIMER)) {

            setButtonApha(btnTimer, true);
            setButtonApha(btnAlarm, false);

        } else if (dataLoadingtab.equalsIgnoreCase(TYPE_ALARM)) {
            setButtonApha(btnAlarm, true);
            setButtonApha(btnTimer, false);
        }

    }

    /**
     * Choosing Yes deletes the row first, then stops a running timer or cancels the alarm, reloads
     * the current tab and notifies the adapter. Choosing No does nothing.
     */
    private void showDeleteAlert(final String timerID, String timerTitle, final String type, final String interval) {
        new ShowAlert(mContext, "Do you want to delete '" + timerTitle + "'?",
                "Yes", "No", "", new ShowAlert.ShowAlertListener() {


            @Override
            public void onPositiveBtnClicked() {

                String query = "delete from " + MA10_TABLE_NAME + " where Id='" + escapeSql(timerID) + "'";

                dbProcessor.executeDBManagement(query);
                try {
                    if (type.equalsIgnoreCase(TYPE_TIMER)) {

                        // The timer is stopped only if the service's running map holds it.
                        // stopTimerAlarm is called on the list row found by id, which is why this
                        // happens before bindList reloads the list.
                        if (Ma10IntentService.mapRunningTimer.containsKey(timerID)) {
                            stopTimer(timerID);
                            arrTimerReminderDBData.get(ma10AdapterItems.getPositionById(timerID)).stopTimerAlarm(timerID, mContext);
                        }

                    } else if (type.equalsIgnoreCase(TYPE_ALARM)) {

                        Utils.Logv("firstTime", "firstTime_setOrStopAlarm_onShowDeleteAlert");
                        MA10AddNew.setOrStopAlarm(false, mContext, timerID, 0, "", interval, type, true);
                    }
                    bindList(reminderType);
                } catch (UnsupportedEncodingException e) {

                    CustomLog.writeCustomLog("MA10 showDeleteAlert :- " + e);
                    e.printStackTrace();
                }
                ma10AdapterItems.notifyDatasetChanged(arrTimerReminderDBData);
            }

            @Override
            public void onNegativeBtnClicked() {

            }
        });
    }

    /**
     * forceStopOnly asks the service to stop this id.
     */
    private void stopTimer(String timerID) {
        Intent intent = new Intent(mContext, Ma10IntentService.class);
        intent.putExtra("id", timerID);
        intent.putExtra("forceStopOnly", true);
        startTimerService(intent);
    }

    /**
     * Interval "00:01:00" started at instant N stores StartTime N and EndTime N + 60000. A reset
     * also sets Status 0 and TimeRemaining 0, while a plain start sets Status 1. The service then
     * gets the id, the reset flag and the interval in milliseconds.
     */
    private void startTimer(String timerID, String time, boolean isReset) {

        long rightNow = System.currentTimeMillis();

        long timeInMillis = convertTimeformatToMillis(time);
        long endTime = rightNow + timeInMillis;
        String query = "";

        if (isReset) {
            query = "update " + MA10_TABLE_NAME + " set StartTime='" + rightNow
                    + "',EndTime='" + endTime + "',Status='" + 0
                    + "',TimeRemaining='" + 0 + "' WHERE Id='"
                    + escapeSql(timerID) + "'";
        } else {
            query = "update " + MA10_TABLE_NAME + " set StartTime='" + rightNow
                    + "',EndTime='" + endTime + "',Status='" + 1 + "' WHERE Id='"
                    + escapeSql(timerID) + "'";
        }
        try {
            dbProcessor.executeDBManagement(query);
        } catch (Exception e) {

            CustomLog.writeCustomLog("MA10 startTimer :- " + e);
            myDataBaseReboot.rawQuery(query, null);
        }
        Intent intent = new Intent(mContext, Ma10IntentService.class);
        intent.putExtra("id", timerID);
        intent.putExtra("isReset", isReset);
        intent.putExtra("interval", timeInMillis);

        startTimerService(intent);

    }

    /**
     * A resume counts a new end from now. For example, 90000 ms remaining at instant N stores
     * EndTime N + 90000 with Status 1, and the service gets the remaining time as its interval,
     * with no reset flag.
     */
    private void resumeTimer(String timerID, long timeRemaining) {

        long rightNow = System.currentTimeMillis();
        long endTime = rightNow + timeRemaining;

        String query = "update " + MA10_TABLE_NAME + " set StartTime='" + rightNow
                + "',EndTime='" + endTime + "',Status='" + 1 + "' WHERE Id='"
                + escapeSql(timerID) + "'";
        try {
            dbProcessor.executeDBManagement(query);
        } catch (Exception e) {

            CustomLog.writeCustomLog("MA10 resumeTimer :- " + e);

            myDataBaseReboot.rawQuery(query, null);
        }

        Intent intent = new Intent(mContext, Ma10IntentService.class);
        intent.putExtra("id", timerID);
        intent.putExtra("interval", timeRemaining);
        startTimerService(intent);
    }

    /**
     * Sends only the id and table name. The paused state is written to the table by the receiver
     * when an event type 4 arrives.
     */
    private void pauseTimer(String timerID) {

        Intent intent = new Intent(mContext, Ma10IntentService.class);
        intent.putExtra("id", timerID);
        startTimerService(intent);
    }

    /**
     * The view's tag must hold an Integer position into the shared list. Actions: 1 start, 2
     * resume, 3 pause, 4 reset, 5 delete, 6 alarm on, 7 alarm off, 8 open link. Actions 1 to 5 go
     * through runOnUiThread; 6 to 8 run directly.
     */
    public void buttonClicked(View v, final int action) {
        final int position = (Integer) v.getTag();

        final String timerID = arrTimerReminderDBData.get(position).getId();
        // The row is also found again by id. Later steps mix the tag position and this position,
        // so the two must point at the same row.
        final int positionByID = ma10AdapterItems.getPositionById(timerID);

        final String remainingInterval = arrTimerReminderDBData.get(positionByID).getTimerReminderInterval();
        final long timeRemaining = arrTimerReminderDBData.get(positionByID).getTimeRemaining();

        Utils.Logv("TIMER", "START   ");

        Utils.Logv("TIMER", "Position : " + position);
        Utils.Logv("TIMER", "Timer ID : " + timerID);
        Utils.Logv("TIMER", "Position by Timer ID : " + positionByID);
        Utils.Logv("TIMER", "Remaining Interval : " + remainingInterval);
        Utils.Logv("TIMER", "Time Remaining : " + timeRemaining);
        Utils.Logv("TIMER", "END");

        // Actions 1 to 4 act only on timer rows; the type check sits inside each posted block.
        switch (action) {
            case 1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_TIMER)) {
                            startTimer(timerID, remainingInterval, false);
                        }
                    }
                });
                break;
            case 2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_TIMER)) {
                            resumeTimer(timerID, timeRemaining);
                        }
                    }
                });
                break;
            case 3:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_TIMER)) {
                            pauseTimer(timerID);
                        }
                    }
                });
                break;
            case 4:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_TIMER)) {
                            arrTimerReminderDBData.get(position).setStatus(0);
                            arrTimerReminderDBData.get(position).setTimeRemaining(0);
                            startTimer(timerID, remainingInterval, true);
                        }
                    }
                });
                break;
            case 5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDeleteAlert(
                                timerID,
                                arrTimerReminderDBData.get(position)
                                        .getTimerReminderTitle(),
                                arrTimerReminderDBData.get(position).getType(),
                                arrTimerReminderDBData.get(position).getTimerReminderInterval());
                    }
                });
                break;

            case 6: //alarm toggled on
                // Parsing EndTime here throws on a value that is not numeric, before any write is
                // made for the toggle.
                Long.parseLong(arrTimerReminderDBData.get(positionByID).getEndTime());

                if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_ALARM)) {

                    String queryString = "update " + MA10_TABLE_NAME + " set Status='" + 1 + "',TimeRemaining='" + 0 + "' WHERE Id='"
                            + escapeSql(arrTimerReminderDBData.get(positionByID).getId()) + "'";

                    dbProcessor.executeDBManagement(queryString);

                    arrTimerReminderDBData.get(positionByID).setStatus(1);
                    Utils.Logv("firstTime", "firstTime_setOrStopAlarm_onToggleON");
                    // An alarm whose time has passed is still stored as on, but it returns without
                    // being scheduled again.
                    if (Long.parseLong(arrTimerReminderDBData.get(positionByID).getEndTime()) < System.currentTimeMillis()) {
                        return;
                    }
                    MA10AddNew.setOrStopAlarm(false, mContext, timerID, Long.parseLong(arrTimerReminderDBData.get(positionByID).getEndTime()),
                            arrTimerReminderDBData.get(positionByID).getTimerReminderTitle(),
                            arrTimerReminderDBData.get(positionByID).getTimerReminderInterval(),
                            arrTimerReminderDBData.get(positionByID).getType(), false);
                }
                break;

            case 7:
                // Turning an alarm off stores Status 0, updates the row in memory and cancels the
                // scheduled alarm.
                if (arrTimerReminderDBData.get(positionByID).getType().equalsIgnoreCase(TYPE_ALARM)) {
                    String queryString = "update " + MA10_TABLE_NAME + " set Status='" + 0 + "',TimeRemaining='" + 0 + "' WHERE Id='"
                            + escapeSql(arrTimerReminderDBData.get(positionByID).getId()) + "'";
                    dbProcessor.executeDBManagement(queryString);

                    arrTimerReminderDBData.get(position).setStatus(0);
                    Utils.Logv("OFF", "OFF_insideToggle_OFF");
                    MA10AddNew.setOrStopAlarm(false, mContext, timerID, 0, arrTimerReminderDBData.get(positionByID).getTimerReminderTitle(),
                            arrTimerReminderDBData.get(positionByID).getTimerReminderInterval(),
                            arrTimerReminderDBData.get(positionByID).getType(), true);

                }
                break;

            // Sets isListItemClicked, then opens the row's stored link. Links are saved encoded
            // and bindList has already decoded them once.
            case 8://row click with papertrellinternal link
                isListItemClicked = true;
                String linkToNavigate = arrTimerReminderDBData.get(position)
                        .getPapertrellInternalLink();

                if (linkToNavigate != null) {
                    try {

                        // The link is decoded again here. Links starting with "papertrell" go to
                        // CustomWebClient; any other link goes to NavigateToComponentAsynch, which
                        // decodes it once more.
                        linkToNavigate = URLDecoder.decode(linkToNavigate, "utf-8");
                        if (linkToNavigate.startsWith("papertrell")) {

                            CustomWebClient.getInstance().processUrl(mContext,
                                    linkToNavigate, null, null);
                        } else {

                            // Depending on Utils.doExecuteOnExecutor, the task runs on the shared
                            // thread pool or through plain execute.
                            if (Utils.doExecuteOnExecutor()) {
                                new NavigateToComponentAsynch()
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                linkToNavigate);
                            } else {
                                new NavigateToComponentAsynch().execute(linkToNavigate);
                            }

                        }

                    } catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }

                }
                break;

        }

    }

    /**
     * On its first call this builds the adapter over the shared list; after that it only notifies
     * the adapter.
     */
    private void setAdapter() {
        Utils.Logv("firstTime", "firstTime_onsetadapter");

        if (ma10AdapterItems == null) {
            // The first bind only: starts the start-now timers by their remapped indexes, re-arms
            // the alarms if the alarm tab is loaded, and resumes timers that are still running.
            if (isBindingFirstTime) {
                for (Map.Entry<String, Integer> mapEntry : hmapStartNowIds
                        .entrySet()) {
                    int position = mapEntry.getValue();
                    startTimer(arrTimerReminderDBData.get(position).getId(),
                            arrTimerReminderDBData.get(position).getTimerReminderInterval(), false);

                }
                // reminderType must be non-null here; onPostExecute sets it to timer before
                // calling setAdapter whenever the property left it empty.
                if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {

                    Utils.Logv("arraySize", "arraySize " + arrTimerReminderDBData.size());

                    if (arrTimerReminderDBData.size() > 0) {

                        TimerRemiderData obj = arrTimerReminderDBData.get(arrTimerReminderDBData.size() - 1);
                        Utils.Logv("firstTime", "firstTime_onbindingfirst_setadapter_onSetOrStopAlarm");
                        // On the first bind of the alarm tab, every loaded alarm that is on and
                        // still ahead is armed again from its stored EndTime.
                        for (TimerRemiderData data : arrTimerReminderDBData) {
                            if (data.getStatus() == 1 && Long.parseLong(data.getEndTime()) > System.currentTimeMillis())
                                MA10AddNew.setOrStopAlarm(false, mContext, data.getId(),
                                        Long.parseLong(data.getEndTime()), data.getTimerReminderTitle(),
                                        data.getTimerReminderInterval(), data.getType(), false);
                        }
                    }
                }

                // A timer stored as running that the service does not hold is resumed with the
                // time left. For example, an EndTime 45000 ms in the future resumes with 45000.
                // Timers whose end has passed are left unchanged.
                for (TimerRemiderData data : arrTimerReminderDBData) {
                    if (data.getStatus() == 1 && data.getType().equalsIgnoreCase(TYPE_TIMER)) {
                        if (Long.parseLong(data.getEndTime()) > System.currentTimeMillis()) {
                            if (!Ma10IntentService.mapRunningTimer.containsKey(data.getId())) {
                                resumeTimer(data.getId(), Long.parseLong(data.getEndTime()) - System.currentTimeMillis());
                            }
                        }
                    }
                }
                isBindingFirstTime = false;
            }
            // "#ffffff" is passed as a second colour next to the button text colour; the adapter
            // also gets this activity and the ListView.
            ma10AdapterItems = new MA10Adapter(mContext, R.layout.ma10_table_item,
                    arrTimerReminderDBData, btnTextColor, "#ffffff", MA10.this, lvContent);

            lvContent.setAdapter(ma10AdapterItems);

            // IdFromInternalLink starts as "", so this branch runs on every first build. The
            // position returned for the id is passed to setSelection as it is.
            if (IdFromInternalLink != null) {
                int pos = ma10AdapterItems.getPositionById(IdFromInternalLink);
                lvContent.setSelection(pos);
                Utils.Logv("posFromInternalLink", "posFromInternalLink " + IdFromInternalLink + " : " + pos);

            }

        } else {

            Utils.Logv("firstTime", "firstTime_onsetadapter_else");
            ma10AdapterItems
                    .notifyDatasetChanged(arrTimerReminderDBData);
        }

        // An empty list shows the add message. A list with rows shows both tab buttons, even after
        // onPostExecute has hidden them for a single-type component.
        if (arrTimerReminderDBData != null && arrTimerReminderDBData.size() < 1) {

            tvaddrecords.setText("Nothing here yet... Add new!");
            tvaddrecords.setVisibility(View.VISIBLE);
        } else {
            btnAlarm.setVisibility(View.VISIBLE);
            btnTimer.setVisibility(View.VISIBLE);
            tvaddrecords.setVisibility(View.GONE);
        }

    }

    /**
     * A null or empty type loads every row, and any other type loads only the rows whose Type
     * equals its lowercase form. The type is remembered in reminderType for later reloads.
     */
    private void bindList(String type) throws UnsupportedEncodingException {
        String query = "";
        Utils.Logv("firstTime", "firstTime_onBindList");

        if (type != null && !type.equals(""))
            query = "select * from '" + MA10_TABLE_NAME
                    + "' where Type= '" + escapeSql(type.toLowerCase()) + "'";
        else
            query = "select * from '" + MA10_TABLE_NAME + "'";

        reminderType = type;
        Cursor cursor = dbProcessor.executeQuery(query);
        // The shared list is cleared before the query result is read, so a null or empty cursor
        // leaves it empty.
        arrTimerReminderDBData.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("Id"));
                Object title = cursor.getString(cursor.getColumnIndex("Title"));
                // Titles are URL-decoded, so a '+' in a stored title comes out as a space. A
                // title that cannot be decoded is kept as stored.
                try {
                    title = URLDecoder.decode((String) title, "utf-8");
                } catch (IllegalArgumentException e) {
                    CustomLog.writeCustomLog("MA10 bindList :- " + e);
                }
                String interval = cursor.getString(cursor
                        .getColumnIndex("Interval"));
                String startTime = cursor.getString(cursor
                        .getColumnIndex("StartTime"));
                String endTime = cursor.getString(cursor
                        .getColumnIndex("EndTime"));
                String remType = cursor.getString(cursor.getColumnIndex("Type"));
                String eventIdentifier = cursor.getString(cursor.getColumnIndex("EventIdentifier"));

                String papertrellInternalLink = cursor.getString(cursor.getColumnIndex("PapertrellInternalLink"));
                int status = cursor.getInt(cursor.getColumnIndex("Status"));

                String tr = cursor.getString(cursor.getColumnIndex("TimeRemaining"));

                // On the first bind, each start-now id moves to the index it will have in the
                // list. An id whose row is no longer at Status 0 is removed, so a timer already
                // running or finished is not started again.
                if (isBindingFirstTime) {
                    if (hmapStartNowIds.containsKey(id)) {
                        if (status != 0)
                            hmapStartNowIds.remove(id);
                        else
                            hmapStartNowIds.put(id, arrTimerReminderDBData.size());
                    }
                }
                long timeRemaining = 0;
                // An empty TimeRemaining, as the add command stores, fails to parse; the error is
                // logged and the value stays 0.
                try {
                    timeRemaining = Long.parseLong(tr);
                } catch (Exception ex) {

                    CustomLog.writeCustomLog("MA10 bindList :- " + ex);
                }
                if (papertrellInternalLink != null) {
                    try {
                        papertrellInternalLink = URLDecoder.decode(papertrellInternalLink, "utf-8");
                    } catch (UnsupportedEncodingException e) {

                        CustomLog.writeCustomLog("MA10 bindList :- " + e);
                        e.printStackTrace();
                    }

                }
                TimerRemiderData obj = new TimerRemiderData(id, (String) title, interval, startTime, endTime, remType, papertrellInternalLink, eventIdentifier, status, timeRemaining);
                arrTimerReminderDBData.add(obj);

            } while (cursor.moveToNext());

            cursor.close();
        }
    }

    /**
     * Only the first properties map is used. With no properties at all every field keeps its
     * previous value, reminderType included.
     */
    private void parseProperties() {
        ArrayList<HashMap<String, String>> properties = DataProcessor
                .parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData);
        if (properties != null && properties.size() > 0) {

            mapProperties = properties.get(0);

            try {
                // If parsing the colour throws, the fallback 0xffffff has no alpha bits set.
                btnTextColor = TextUtils.parseStringToColor(mapProperties.get("ButtonTextColor"), "#ffffff");
            } catch (Exception ex) {
                btnTextColor = 0xffffff;
            }

            headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
            headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
            headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground", HomeComponentProperties.getInstance().getHeaderImagePath());
            backgroundImage = Utils.getKeyValue(mapProperties, "BgImage", "#ffffff");
            // An empty ReminderType leads onPostExecute to show both tabs and start on timers;
            // timer or alarm hides the tab buttons.
            reminderType = Utils.getKeyValue(mapProperties, "ReminderType", "");
            drSelector = ColorUtils.getLVSelector(mContext, Utils.getKeyValue(mapProperties, "SelectedItemColor", "#44bbbbbb"));
        }
    }

    /**
     * commit writes synchronously, so the value is on disk before initDB goes on to create the
     * table.
     */
    public void storeInstanceId(Context context, String keyId) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("instanceId", keyId);
        editor.commit();
    }

    public void storeBaseDirectory(Context context, String baseDirectory) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("baseDirectory", baseDirectory);
        editor.commit();
    }

    public void storeBookId(Context context, String bookId) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("bookId", bookId);
        editor.commit();
    }

    private void storeBookName(Context context, String bookName) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("bookName", bookName);
        editor.commit();
    }

    /**
     * Uses a second preferences file, "ma10DbPath": the key is the absolute path of the book's
     * PapertrellExtras.sqlite and the value is the instance id. Opening another instance of the
     * same book overwrites that entry.
     */
    private void storeBookDbPath(Context context) {
        SharedPreferences bookDbPath;
        SharedPreferences.Editor editor;

        bookDbPath = context.getSharedPreferences("ma10DbPath", context.MODE_PRIVATE);
        editor = bookDbPath.edit();
        File file = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/PapertrellExtras.sqlite");
        String path = file.getAbsolutePath();

        editor.putString(path, instanceId);
        editor.commit();
    }

    /**
     * Each getter returns "" when the key was never stored. getBookName also URI-decodes the
     * stored name.
     */
    public static String getBookId(Context context) {
        SharedPreferences bookId = context.getSharedPreferences("ma10InstanceId", context.MODE_PRIVATE);
        return bookId.getString("bookId", "");
    }

    public static String getBookName(Context context) {
        SharedPreferences bookName = context.getSharedPreferences("ma10InstanceId", context.MODE_PRIVATE);
        return Uri.decode(bookName.getString("bookName", ""));
    }

    public static String getFromStoredBaseDirPref(Context context) {
        SharedPreferences instancePref = context.getSharedPreferences("ma10InstanceId", context.MODE_PRIVATE);
        return instancePref.getString("baseDirectory", "");
    }

    public static String getInstanceId(Context context) {

        SharedPreferences instancePref = context.getSharedPreferences("ma10InstanceId", context.MODE_PRIVATE);
        return instancePref.getString("instanceId", "");
    }

    /**
     * Can run with any Context, without this screen having been created. It first restores the
     * static book id, base directory and names from preferences, then re-arms items for each
     * stored book path.
     */
    public void onDeviceReboot(Context context, boolean isRebooted) {

        mContext = context;

        mSharedPreferences = mContext.getSharedPreferences("ma10InstanceId", mContext.MODE_PRIVATE);
        Utils.Logv("devicereboot", "devicereboot_beforeinitDB");
        instanceId = getInstanceId(context);

        PapyrusConst.CURRENT_BOOK_ID = getBookId(context);
        PapyrusConst.PAPYRUS_BASE_DIRECTORY = getFromStoredBaseDirPref(context);
        PapyrusConst.APP_NAME = getBookName(mContext);
        PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;

        SharedPreferences all = mContext.getSharedPreferences("ma10DbPath", mContext.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : all.getAll().entrySet()) {
            Utils.Logd("map values", entry.getKey() + ": " + entry.getValue().toString());
            // instanceId ends up as the value of the last entry visited.
            instanceId = (String) entry.getValue();
            resetAlarmOnReboot(entry.getKey(), (String) entry.getValue(), context);

        }

    }

    /**
     * Only the value is used to build the table name; dbfile is just logged, and the table is read
     * through DBProcessor(context, 1). MA10_TABLE_NAME is set as a side effect for each entry.
     */
    private void resetAlarmOnReboot(String dbfile, String value, Context context) {

        Utils.Logv("devicereboot", "devicereboot_afterinitDB");

        Utils.Logv("dbfile", "dbfile" + dbfile);
        DBProcessor dbProcessor2 = new DBProcessor(context, 1);
        String ma10Table;

        Cursor cursor;
        ma10Table = "MA10_";
        ma10Table += value != null ? TextUtils.replaceWith(value, "-", "") : "";
        MA10_TABLE_NAME = ma10Table;
        String query = "select * from '" + ma10Table + "'";
        try {
            cursor = dbProcessor2.executeQuery(query);
            int cursorCount = 0;
            if (cursor != null) {

                cursorCount = cursor.getCount();

            }

            if (cursorCount > 0) {
                Utils.Logv("devicereboot", "devicereboot_afterCursor");

                long rightnow = System.currentTimeMillis();
                String id;
                Object title = "";
                String interval;
                String startTime;
                String endTime;
                String type;
                String eventIdentifier;
                String papertrellInternalLink;
                int status;
                String timeRemainingStr;
                long timeRemaining;
                long time = 0;
                if (cursor != null && cursor.moveToFirst()) {

                    do {
                        timeRemaining = 0;
                        time = 0;
                        id = cursor.getString(cursor.getColumnIndex("Id"));
                        try {
                            title = cursor.getString(cursor.getColumnIndex("Title"));
                            title = URLDecoder.decode((String) title, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            title = "";
                        }
                        interval = cursor.getString(cursor
                                .getColumnIndex("Interval"));
                        startTime = cursor.getString(cursor
                                .getColumnIndex("StartTime"));
                        endTime = cursor.getString(cursor
                                .getColumnIndex("EndTime"));
                        type = cursor.getString(cursor.getColumnIndex("Type"));
                        eventIdentifier = cursor.getString(cursor.getColumnIndex("EventIdentifier"));
                        papertrellInternalLink = cursor.getString(cursor.getColumnIndex("PapertrellInternalLink"));
                        status = cursor.getInt(cursor.getColumnIndex("Status"));
                        timeRemainingStr = cursor.getString(cursor.getColumnIndex("TimeRemaining"));


                        if (papertrellInternalLink != null) {
                            try {
                                papertrellInternalLink = URLDecoder.decode(papertrellInternalLink, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }

                        Utils.Logv("DEVICE REBOOTED", "     ");
                        Utils.Logv("DEVICE REBOOTED", " *** START ***");
                        Utils.Logv("DEVICE REBOOTED", "Id --> " + id);
                        Utils.Logv("DEVICE REBOOTED", "timerReminderTitle --> " + title);
                        Utils.Logv("DEVICE REBOOTED", "timerReminderInterval --> " + interval);
                        Utils.Logv("DEVICE REBOOTED", "timerReminderStartTime --> " + startTime);
                        Utils.Logv("DEVICE REBOOTED", "timerReminderEndTime --> " + endTime);
                        Utils.Logv("DEVICE REBOOTED", "timerReminderType --> " + type);
                        Utils.Logv("DEVICE REBOOTED", "timerReminderEventIdentifier --> " + eventIdentifier);
                        Utils.Logv("DEVICE REBOOTED", "papertrellInternalLink --> " + papertrellInternalLink);
                        Utils.Logv("DEVICE REBOOTED", "status --> " + status);
                        Utils.Logv("DEVICE REBOOTED", "timeRemainingStr --> " + timeRemainingStr);

                        Utils.Logv("DEVICE REBOOTED", "rightnow -->  " + rightnow);
                        // time is the milliseconds left until EndTime. For example, an EndTime
                        // 120000 ms ahead gives 120000. An EndTime that cannot be parsed leaves 0,
                        // which counts as already passed.
                        try {
                            time = Long.parseLong(endTime) - rightnow;
                        } catch (Exception e) {

                        }

                        Utils.Logv("DEVICE REBOOTED", "time -->  " + time);
                        Utils.Logv("DEVICE REBOOTED", "**** END **** ");

                        try {
                            timeRemaining = Long.parseLong(timeRemainingStr);
                        } catch (Exception ex) {

                        }
                        TimerRemiderData timerData;
                        timerData = new TimerRemiderData(id, (String) title, interval, startTime, endTime, type, papertrellInternalLink, eventIdentifier, status, timeRemaining);

                        // A running timer with time left gets its alarm set for the time
                        // remaining. A running timer that has already passed is stored as
                        // finished, with Status 2. Paused or idle timers are skipped.
                        if (type.equals(TYPE_TIMER)) {
                            String itemTitle = (String) title;
                            if (time > 0) {
                                if (status == 1) {

                                    timerData.setTimerAlarm(false, id, time, context, itemTitle, interval, type);
                                }
                            } else {
                                if (status == 1) {
                                    String queryString = "update " + MA10_TABLE_NAME + " set Status='" + 2 + "',TimeRemaining='" + 0 + "' WHERE Id='" + escapeSql(id) + "'";
                                    Utils.Logv("update querydevicereboot", "update querydevicereboot " + (queryString) + ", type : " + type + ", status :" + status);
                                    dbProcessor2.executeDBManagement(queryString);
                                }

                            }
                        } else if (type.equals(TYPE_ALARM)) {
                            // Alarms still ahead are re-armed at their EndTime whatever their
                            // Status, so alarms switched off are scheduled again as well.
                            if (time > 0) {
                                Utils.Logv("firstTime", "firstTime_setOrStopAlarm_onDeviceReboot");
                                MA10AddNew.setOrStopAlarm(false, mContext, id, Long.parseLong(endTime), (String) title, interval, type, false);
                            }
                        }

                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        } catch (SQLiteException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Runs an add or clear command from another component. The webview argument is not passed on
     * to the task.
     */
    public void executeInComponent(Context context, String instanceId, Bundle mBundle, WebView webview) {
        AsyncTaskExecutor.executeConcurrently(new ExecuteInComponentAsync(context, instanceId, mBundle), new Void[]{});
    }

    public interface AlarmReceiverCallback {
        public void onAlarmReceived(Intent intent);
    }

    /**
     * Shows a progress dialog while parseExtraData runs the bundle's command in the background.
     */
    public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog pdDialog;

        private Bundle mBundle;

        /**
         * Replaces the activity's instanceId, context and dbProcessor, and runs initDB on the
         * calling thread, so the table exists and the preferences are saved before the background
         * work starts.
         */
        public ExecuteInComponentAsync(Context context, String instanceId, Bundle bundle) {
            MA10.this.instanceId = instanceId;
            mContext = context;
            pdDialog = Utils.getNewProgressDialog(context, "", false, true);
            mBundle = bundle;
            dbProcessor = initDB(context, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog.show();
        }

        /**
         * Always returns null, so onPostExecute gets no result to check.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            parseExtraData(mBundle);
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pdDialog.dismiss();
            pdDialog = null;

        }

    }

    /**
     * Loads the component's properties and its first list in the background, then builds the list
     * on the main thread.
     */
    public class ParsepropertiesAsync extends AsyncTask<Void, Void, javax.xml.transform.Result> {

        private ProgressDialog pdDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
            pdDialog.show();

            setAddNewBtnBG();
        }

        /**
         * parseProperties must finish before publishProgress, because setUI reads the image paths
         * and header values it sets.
         */
        @Override
        protected javax.xml.transform.Result doInBackground(Void... params) {
            parseProperties();

            Bundle bundle = Utils.getBundleImageExtra();

            bundle.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
            bundle.putString("Color", "#999999");

            publishProgress();

            // A type from the launch extra wins over the ReminderType property; it is lowercased
            // before the query.
            if (reminderTypeInternallink != null && !reminderTypeInternallink.equals("")) {
                try {
                    bindList(reminderTypeInternallink.toLowerCase());
                } catch (UnsupportedEncodingException e) {

                    CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);
                    e.printStackTrace();
                }
            } else {
                try {
                    bindList(reminderType);
                } catch (UnsupportedEncodingException e) {

                    CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(javax.xml.transform.Result result) {
            super.onPostExecute(result);
            pdDialog.dismiss();
            pdDialog = null;

            // A single-type component hides both tab buttons. An empty type shows them, switches
            // to timers and reloads, because the background load then read every row.
            if (reminderType != null) {
                if (reminderType.equalsIgnoreCase(TYPE_TIMER)) {
                    btnAlarm.setVisibility(View.GONE);
                    btnTimer.setVisibility(View.GONE);
                }
                if (reminderType.equalsIgnoreCase(TYPE_ALARM)) {
                    btnAlarm.setVisibility(View.GONE);
                    btnTimer.setVisibility(View.GONE);
                }
            }
            if (reminderType == null || reminderType.equals("")) {

                btnAlarm.setVisibility(View.VISIBLE);
                btnTimer.setVisibility(View.VISIBLE);
                reminderType = TYPE_TIMER;
                try {
                    bindList(TYPE_TIMER);
                } catch (UnsupportedEncodingException e) {

                    CustomLog.writeCustomLog("MA10 UnsupportedEncodingException :- " + e);
                    e.printStackTrace();
                }
            }

            if (drSelector != null) {
                lvContent.setSelector(drSelector);
            }

            if (arrTimerReminderDBData != null) {
                setAdapter();

                // The highlighted tab follows the launch extra's type when it is set, otherwise
                // the loaded type.
                if (reminderTypeInternallink != null) {
                    setButtonStatus(reminderTypeInternallink.toLowerCase());
                } else {
                    setButtonStatus(reminderType);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            setUI();
        }
    }

    /**
     * Shares the activity's progress dialog created in init: it is shown before the navigation
     * runs on a background thread and dismissed afterwards.
     */
    private class NavigateToComponentAsynch extends
            AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pdDialog.dismiss();

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                NavigateToComponent.getInstance().navigateToComponent(mContext,
                        URLDecoder.decode(params[0], "utf-8"), false, null);
            } catch (UnsupportedEncodingException e) {

                CustomLog.writeCustomLog("MA10 NavigateToComponent:- " + e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog.show();

        }

    }
}
