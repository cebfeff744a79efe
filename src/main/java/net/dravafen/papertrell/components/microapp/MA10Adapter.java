/*
 * Binds a list of TimerRemiderData items to ListView rows, each drawn either as a countdown timer
 * or as an alarm, with the item's status (0, 1 or 2) and its type string choosing which buttons,
 * labels and colours a row shows. getView does the full bind. The update methods take a timer id,
 * find its index with getPositionById, change the item's status, remaining time or alarm, and
 * patch only that row's visible child view in place. The adapter shares arrTimerReminderDBData and
 * the ListView with its MA10 owner, and each click handler passes the pressed view, tagged with
 * its item index, to MA10.buttonClicked along with one of the BTN_ or TOGGLE_ codes.
 * getCountdownStringValues expects seconds, so values held in milliseconds are scaled by 0.001
 * before formatting.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA10Adapter extends ArrayAdapter<TimerRemiderData> {

    /**
     * Action codes passed as the second argument of MA10.buttonClicked to say which control of a
     * row was pressed; BTN_START is 1 and the others run from 2 to 8.
     */
    public static final int BTN_RESUME = 2;

    public static final int BTN_PAUSE = 3;

    public static final int BTN_RESET = 4;

    public static final int BTN_DELETE = 5;

    public static final int TOGGLE_ON = 6;

    public static final int TOGGLE_OFF = 7;

    public static final int BTN_LIST_VIEW = 8;

    public static final int BTN_START = 1;

    /**
     * Backing list read by getCount, getView and each update method. It is public and replaced by
     * notifyDatasetChanged, so indexes and tags worked out before a swap refer to the old list.
     */
    public ArrayList<TimerRemiderData> arrTimerReminderDBData;

    /**
     * Layout inflated for a new row in getView; it must contain every view id looked up there,
     * such as btnStart, tvSubCaption and rlAlarmLayout, or the lookups return null.
     */
    private int resourceid;

    private Context mContext;

    private LayoutInflater inflater;

    /**
     * Owner that receives every button press and whose convertTimeformatToMillis supplies the
     * restart interval in updateOnTimerStart.
     */
    private MA10 ma10;

    /**
     * List whose visible children the update methods patch directly; a row scrolled off screen has
     * no child view and is skipped by the view steps.
     */
    private ListView lv;

    /**
     * Reassigned on each getView to the background image's own layout params, which are then
     * applied to the falternateColors overlay as well.
     */
    private RelativeLayout.LayoutParams menuItemParam;

    /**
     * -1 marks the colour as not yet worked out; the constructor always assigns it, either from
     * bgColor or as transparent.
     */
    private int menuItembgColor = -1;

    /**
     * Text sizes used in getView: 20 for the caption (18 for an alarm's date line, see
     * getAlarmText) and 50 for the countdown text.
     */
    private int captionFontSize;

    private int subCaptionFontSize;

    /**
     * Stores the shared list, owner and ListView and fixes both font sizes. bgColor must not be
     * null, because startsWith is called on it.
     */
    public MA10Adapter(Context context, int resoruceid,
            ArrayList<TimerRemiderData> arrTimerReminderDBData, int noOfElements,
            String bgColor, MA10 ma10, ListView lv) {
        super(context, resoruceid, arrTimerReminderDBData);
        this.arrTimerReminderDBData = arrTimerReminderDBData;
        this.mContext = context;
        this.resourceid = resoruceid;
        this.ma10 = ma10;
        this.lv = lv;
        captionFontSize = 20;
        subCaptionFontSize = 50;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (menuItembgColor == -1) {
            // Only a '#'-prefixed string is treated as a colour and run through
            // ColorUtils.getColorWithOpacity with 200 and then TextUtils.parseStringToColor; any
            // other string, such as a bare colour name, leaves rows transparent.
            if (bgColor.startsWith("#")) {
                String bgcolorWithAlpha = ColorUtils.getColorWithOpacity(
                        200, bgColor);
                menuItembgColor = TextUtils.parseStringToColor(
                            bgcolorWithAlpha, "#cccccc");
            } else {
                menuItembgColor = Color.TRANSPARENT;
            }
        }
    }

    /**
     * Swaps in a new backing list and redraws. Only this adapter's field changes; the list handed
     * to the ArrayAdapter constructor is not replaced, so inherited methods such as getItem still
     * read that first list.
     */
    public void notifyDatasetChanged(ArrayList<TimerRemiderData> arrTimerReminderDBData) {
    	this.arrTimerReminderDBData = arrTimerReminderDBData;
    	notifyDataSetChanged();
    }
    
    /**
     * Counts the current backing list rather than the list ArrayAdapter holds, so the row count
     * follows notifyDatasetChanged.
     */
    @Override
    public int getCount() {
        return arrTimerReminderDBData.size();
    }

    /**
     * Formats a count of seconds, despite the parameter name, as zero-padded HH:MM:SS by dividing
     * by 3600 and taking remainders. For 3725: hour 1, remainder 125, minute 2, second 5, giving
     * "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
     */
    public static String getCountdownStringValues(long millisUntilFinished) {
        long hour = millisUntilFinished / (60 * 60);
        long reminder = millisUntilFinished % (60 * 60);
        long minute = reminder / (60);
        long second = reminder % 60;
        String hourStr = hour < 10 ? "0" + hour : "" + hour;
        String minuteStr = minute < 10 ? "0" + minute : "" + minute;
        String secondStr = second < 10 ? "0" + second : "" + second;
        return hourStr + ":" + minuteStr + ":" + secondStr;
    }

    /**
     * Linear search returning the index of the first item whose id equals ID, or -1 if none does;
     * with duplicate ids only the first is ever found. Each update method returns early on -1.
     */
    public int getPositionById(String ID) {
        int position = -1;
        for (int i = 0; i < arrTimerReminderDBData.size(); i++) {
            if (arrTimerReminderDBData.get(i).getId().equals(ID)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Sets a view's opacity through a zero-length AlphaAnimation: isalpha true keeps it at 1.0,
     * false dims it to 0.5. The level stays after the instant animation only when isDelayNeeded is
     * true; with false the view shows its normal opacity again once it ends.
     */
    public void setButtonResetApha(View v, boolean isalpha,
            boolean isDelayNeeded) {
        AlphaAnimation alpha;
        alpha = new AlphaAnimation(1.0F, 1.0F);
        if (isalpha) {
            alpha = new AlphaAnimation(1.0F, 1.0F);
        } else {
            alpha = new AlphaAnimation(1.0F, 0.5F);
        }
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(isDelayNeeded); // Tell it to persist after the
                                           // animation ends
        v.startAnimation(alpha);
    }

    /**
     * Marks a timer running (status 1), re-arms its alarm and switches the visible row to running
     * mode, with countDownInterVal formatted as seconds in the countdown label.
     */
    public void updateOnTimerStart(String timerID, long countDownInterVal) {
        int position = getPositionById(timerID);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        // Position minus the first visible position is the index among the ListView's children;
        // getChildAt gives null for a row off screen, and this method then returns before touching
        // the item.
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        if (v == null) {
            return;
        }

        // A paused item resumes from its stored remaining time; any other item has its remaining
        // time cleared and restarts from the full interval.
        TimerRemiderData timerData = arrTimerReminderDBData.get(position);
        if (timerData != null) {
            timerData.setStatus(1);
            if (timerData.isPaused()) {
                timerData.setTimerAlarm(false, timerID,
                        timerData.getTimeRemaining(), mContext,
                        timerData.getTimerReminderTitle(),
                        timerData.getTimerReminderInterval(),
                        timerData.getType());
            } else {
                // The interval string is converted by MA10, so this branch always restarts from
                // the whole interval, not from a leftover time.
                timerData.setTimeRemaining(0);
                String timeInterval = timerData.getTimerReminderInterval();
                long interval = ma10.convertTimeformatToMillis(timeInterval);
                timerData.setTimerAlarm(false, timerID, interval, mContext,
                        timerData.getTimerReminderTitle(),
                        timerData.getTimerReminderInterval(),
                        timerData.getType());

            }
        }
        Utils.Logv("textcolour", "textcolour_white_onTimer_start");
        ((TextView) v.findViewById(R.id.tvSubCaption))
                .setTextColor(Color.parseColor("#ffffff"));
        ((TextView) v.findViewById(R.id.tvSubCaption))
                .setText(getCountdownStringValues(countDownInterVal));
        Utils.Logv("HEllo", "HEllo 1");
        // Only timers get a Pause button; Start and Resume are hidden, and Reset stays dim and
        // unclickable while running.
        if (arrTimerReminderDBData.get(position).getType().equalsIgnoreCase("timer")) {
            v.findViewById(R.id.btnPause).setVisibility(View.VISIBLE);
        }
        v.findViewById(R.id.btnStart).setVisibility(View.GONE);
        v.findViewById(R.id.btnResume).setVisibility(View.GONE);
        v.findViewById(R.id.btnReset).setClickable(false);
        setButtonResetApha(v.findViewById(R.id.btnReset), false, true);
    }

    /**
     * Marks the item completed (status 2) and, for a visible row, shows the elapsed label and
     * hides the stop toggle and the Start, Resume and Reset controls. For an off-screen row
     * nothing changes, not even the status.
     */
    public void updateOnAlarmComplete(String timerId) {
        Utils.Logv("updateAlarmOnComplete", "updateAlarmOnComplete " + timerId);
    	
    	int position = getPositionById(timerId);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        if (v == null) {
            return;
        }
        
        arrTimerReminderDBData.get(position).setStatus(2);
        ((TextView) v.findViewById(R.id.tvElapsed)).setVisibility(View.VISIBLE);
        ((Button) v.findViewById(R.id.btnStop)).setVisibility(View.GONE);
        v.findViewById(R.id.btnStart).setVisibility(View.GONE);
        v.findViewById(R.id.btnResume).setVisibility(View.GONE);
        v.findViewById(R.id.btnReset).setVisibility(View.GONE);
        v.findViewById(R.id.btnReset).setClickable(false);
        setButtonResetApha(v.findViewById(R.id.btnReset), false, false);
    }

    /**
     * Finishes a timer: the item is unpaused, set to status 2 and given zero remaining time even
     * when its row is off screen, as the view check comes after. A visible row then shows a red
     * 00:00:00, hides Pause and Start and enables Reset, and notifyDataSetChanged rebinds visible
     * rows through getView's completed-timer branch.
     */
    public void updateOnTimerFinish(String timerId) {
        int position = getPositionById(timerId);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        TimerRemiderData timerData = arrTimerReminderDBData.get(position);
        if (timerData != null) {
            timerData.setPaused(false);
            timerData.setStatus(2);
            timerData.setTimeRemaining(0);
        }
        if (v == null) {
            return;
        }
        TextView tvsubCaption = (TextView) v.findViewById(R.id.tvSubCaption);
        Utils.Logv("textcolour", "textcolour_red_onTimer_finish");
        tvsubCaption.setTextColor(Color.parseColor("#ff0000"));
        tvsubCaption.setText(getCountdownStringValues(0));
        Utils.Logv("HEllo", "HEllo 2");
        v.findViewById(R.id.btnPause).setVisibility(View.GONE);
        v.findViewById(R.id.btnReset).setClickable(true);
        setButtonResetApha(v.findViewById(R.id.btnReset), true, true);
        v.findViewById(R.id.btnStart).setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    /**
     * Resets a timer to status 0 with no remaining time and, for a visible row, shows its interval
     * string in white with Start visible and Reset dimmed and unclickable. With remaining time 0,
     * a later getView takes the Start branch rather than Resume. Nothing changes when the row is
     * off screen.
     */
    public void updateonTimerReset(String timerId) {
        int position = getPositionById(timerId);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        if (v == null) {
            return;
        }
        TimerRemiderData timerData = arrTimerReminderDBData.get(position);
        if (timerData != null) {
            timerData.setPaused(false);
            timerData.setStatus(0);
            timerData.setTimeRemaining(0);
        }
        ((TextView) v.findViewById(R.id.tvSubCaption)).setText((arrTimerReminderDBData
                .get(position).getTimerReminderInterval()));
        Utils.Logv("textcolour", "textcolour_white_onTimerReset");
        ((TextView) v.findViewById(R.id.tvSubCaption))
                .setTextColor(Color.parseColor("#ffffff"));
        Utils.Logv("HEllo", "HEllo 3");
        v.findViewById(R.id.btnPause).setVisibility(View.GONE);
        v.findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btnResume).setVisibility(View.GONE);
        v.findViewById(R.id.btnStop).setVisibility(View.GONE);
        setButtonResetApha(v.findViewById(R.id.btnReset), false, true);
        v.findViewById(R.id.btnReset).setClickable(false);
        Utils.Logv(
                "timer_inside_getview_reset",
                "timer_inside_getview :"
                        + (arrTimerReminderDBData.get(position)
                                .getTimerReminderInterval()) + ":: Id "
                        + arrTimerReminderDBData.get(position).getId());
    }

    /**
     * Resumes a timer: unpaused, status 1, alarm re-armed with Timercount parsed as a long, so a
     * non-numeric Timercount throws NumberFormatException. The same string is shown unformatted in
     * the label; button visibility is left as it is and Reset is dimmed and disabled.
     */
    public void updateOnTimerResume(String timerId, String Timercount) {
        int position = getPositionById(timerId);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        if (v == null) {
            return;
        }

        TimerRemiderData timerData = arrTimerReminderDBData.get(position);
        if (timerData != null) {
            timerData.setPaused(false);
            timerData.setStatus(1);
            timerData.setTimerAlarm(false, timerId, Long.parseLong(Timercount),
                    mContext, timerData.getTimerReminderTitle(),
                    timerData.getTimerReminderInterval(), timerData.getType());
        }

        ((TextView) v.findViewById(R.id.tvSubCaption)).setText(Timercount);
        Utils.Logv("textcolour", "textcolour_white_onTimerResume");
        ((TextView) v.findViewById(R.id.tvSubCaption))
                .setTextColor(Color.parseColor("#ffffff"));
        Utils.Logv("timer_inside_getview", "timer_inside_getview :"
                + (Timercount));
        v.findViewById(R.id.btnReset).setClickable(false);
        setButtonResetApha(v.findViewById(R.id.btnReset), false, true);
    }

    /**
     * Pauses a timer: the item is flagged paused, set to status 0, given Timercount as remaining
     * time and its alarm stopped, all before the view check, so off-screen rows are paused too.
     * Status 0 with a non-zero remaining time is what makes getView show Resume, and getView reads
     * this value as milliseconds.
     */
    public void updateOnTimerPause(String timerId, long Timercount) {
        int position = getPositionById(timerId);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        TimerRemiderData timerData = arrTimerReminderDBData.get(position);

        if (timerData != null) {
            timerData.setPaused(true);
            timerData.setStatus(0);
            timerData.setTimeRemaining(Timercount);
            timerData.stopTimerAlarm(timerId, mContext);
        }

        if (v == null) {
            return;
        }

        setButtonResetApha(v.findViewById(R.id.btnReset), true, true);
        v.findViewById(R.id.btnReset).setClickable(true);
        v.findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.tvSubCaption))
                .setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Drops the last three characters of s when it has at least three, so "00:15:30" becomes
     * "00:15"; shorter or empty strings come back unchanged. s must not be null, as methods are
     * called on it.
     */
    public String removeLastChar(String s) {
        if (!s.equalsIgnoreCase("") && !s.equalsIgnoreCase(null)) {
            if (s.length() >= 3) {
                s = s.substring(0, s.length() - 3);
            }
        }
        return s;
    }

    /**
     * Status becomes 1 even off screen. For a visible row, timerComplete is parsed as an int count
     * of seconds, so "90" shows as 00:01:30, and a non-numeric string throws
     * NumberFormatException.
     */
    public void updateTimerCount(String timerId, String timerComplete) {
        int position = getPositionById(timerId);
        if (position == -1) {
            return;
        }
        ListView listView = lv;
        int firstPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - firstPos);
        TimerRemiderData timerData = arrTimerReminderDBData.get(position);
        if (timerData != null) {
            timerData.setStatus(1);
        }

        if (v == null) {
            return;
        }
        ((TextView) v.findViewById(R.id.tvSubCaption))
                .setText(getCountdownStringValues(Integer
                        .parseInt(timerComplete)));
    }

    private void getAlarmView(View view, boolean isFromList) {
    }

    /**
     * Fills an alarm row's two labels: the sub-caption gets the interval minus its last three
     * characters, and the date label gets the end time parsed as epoch milliseconds and turned
     * into text by Ma10IntentService.getDateFromMillis. A non-numeric end time throws, since that
     * parse is outside the try.
     */
    private void getAlarmText(int position, PTextView subCaptionAlarm,
            PTextView dateAlarm) {
        String lblDate = Ma10IntentService
                .getDateFromMillis(Long
                        .parseLong(arrTimerReminderDBData
                                .get(position).getEndTime()));
        subCaptionAlarm
                .setText("" + removeLastChar(arrTimerReminderDBData.get(position)
                        .getTimerReminderInterval()));
        SimpleDateFormat formatter = null;
        Date date = null;
        Calendar cal = null;
        SimpleDateFormat sdf;
        try {
            cal = Calendar.getInstance();
            // The text is read back as dd/MM/yyyy; any other shape throws ParseException, caught
            // below, and the date label then keeps its earlier text, which on a reused row may
            // belong to another item.
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            date = sdf.parse(lblDate);
            cal.setTime(date);
            // Output uses the default locale's short weekday and month names, then the two-digit
            // day and the year.
            formatter = new SimpleDateFormat("EEE, MMM dd yyyy");
            System.out.println(formatter.format(cal.getTime()));
            dateAlarm.setText("" + formatter.format(cal.getTime()));
            dateAlarm.setTextSize(captionFontSize - 2);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Binds one row, reusing convertView when given. Views are looked up by id on each call and
     * status and type choose which controls show; a status other than 0, 1 or 2, or a type other
     * than timer or alarm, leaves those views as the reused row had them. Click listeners are
     * attached on each bind and close over this call's item and views.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;
        PTextView lblCaption = null;
        Utils.Logv("HEllo", "HEllo");
        if (convertView == null) {
            // A new row is inflated with no parent, and its root must be a RelativeLayout for this
            // cast to succeed.
            row = (RelativeLayout) inflater.inflate(resourceid, null);
        } else {
            row = convertView;
        }

        // Initializing all the textviews
        final PTextView btnStart = (PTextView) row.findViewById(R.id.btnStart);
        final PTextView btnResume = (PTextView) row
                .findViewById(R.id.btnResume);
        Utils.Logv("HEllo", "HEllo 5");
        final PTextView btnPause = (PTextView) row.findViewById(R.id.btnPause);
        final ImageButton btnReset = (ImageButton) row
                .findViewById(R.id.btnReset);
        final ImageButton btnDeleteTimer = (ImageButton) row
                .findViewById(R.id.btnDelete);
        final Button btnToggleStop = (Button) row.findViewById(R.id.btnStop);
        final PTextView tvElapsed = (PTextView) row.findViewById(R.id.tvElapsed);
        final RelativeLayout rlItemLayout = (RelativeLayout) row
                .findViewById(R.id.rlItemContainer);
        tvElapsed.setTypeFace(6);

        // itemNumber is the first index holding this item's id, equal to position unless an
        // earlier item shares the id, in which case tags and state come from that earlier item.
        // The tags let a clicked view carry its item index into MA10.buttonClicked.
        final TimerRemiderData item = arrTimerReminderDBData.get(position);
        int itemNumber = getPositionById(item.getId());
        btnStart.setTag(itemNumber);
        btnPause.setTag(itemNumber);
        btnResume.setTag(itemNumber);
        rlItemLayout.setTag(itemNumber);
        btnDeleteTimer.setTag(itemNumber);
        btnReset.setTag(itemNumber);
        btnToggleStop.setTag(itemNumber);
        Utils.Logv("TIMER", "Position --> " + itemNumber);

        ImageView ivBackground = (ImageView) row
                .findViewById(R.id.ivBackground);
        // The background and the falternateColors overlay end up with one shared LayoutParams
        // object, so the overlay follows the background's size.
        menuItemParam = (RelativeLayout.LayoutParams) ivBackground.getLayoutParams();
        ivBackground.setLayoutParams(menuItemParam);
        ivBackground.setBackgroundColor(menuItembgColor);
        row.findViewById(R.id.falternateColors).setLayoutParams(menuItemParam);

        lblCaption = (PTextView) row.findViewById(R.id.tvCaption);

        final TextView tvsubCaption = (TextView) row
                .findViewById(R.id.tvSubCaption);
        Utils.Logv("textcolour", "textcolour_white_getview_beforecase");
        tvsubCaption.setTextColor(Color.parseColor("#ffffff"));
        final LinearLayout lblCaptionSeparator1 = (LinearLayout) row
                .findViewById(R.id.tvCaptionSeparator1);
        final LinearLayout lblCaptionSeparator2 = (LinearLayout) row
                .findViewById(R.id.tvCaptionSeparator2);
        final LinearLayout tvCaptionSeparatorAlarm = (LinearLayout) row
                .findViewById(R.id.tvCaptionSeparatorAlarm);
        final RelativeLayout rlAlarmLayout = (RelativeLayout) row
                .findViewById(R.id.rlAlarmLayout);
        final PTextView tvDateAlarm = (PTextView) row
                .findViewById(R.id.tvDateAlarm);
        tvDateAlarm.setTypeFace(5);
        final PTextView tvSubCaptionAlarm = (PTextView) row
                .findViewById(R.id.tvSubCaptionAlarm);

        tvSubCaptionAlarm.setTypeFace(10);
        getAlarmView(row, true);

        // Size 30 is a base value; rows that pass the id check below get subCaptionFontSize (50)
        // later in this method.
        tvsubCaption.setTypeface(Typeface.MONOSPACE);
        tvsubCaption.setTextSize(30);
        row.findViewById(R.id.llview).setBackgroundColor(Color.parseColor("#99000000"));

        // Handling cases
        if (itemNumber < arrTimerReminderDBData.size() && itemNumber != -1) {
            // Only a row whose id is found in the list is animated, styled and wired. Every bind,
            // rebinds after notifyDataSetChanged included, plays an animation: down_from_top for
            // the first item, up_from_bottom for the rest.
            row.startAnimation(AnimationUtils.loadAnimation(
                    this.mContext,
                    itemNumber > 0 ? R.anim.up_from_bottom
                            : R.anim.down_from_top));
            btnStart.setTypeFace(10);
            btnPause.setTypeFace(10);
            btnResume.setTypeFace(10);

            Utils.Logv("timer_inside_getview",
                    "timer_inside_getview+position :" + itemNumber
                            + "timer_inside_getview_status :"
                            + arrTimerReminderDBData.get(itemNumber).getStatus());
            // Status 0 is stopped or paused, 1 running and 2 completed, matching what the update
            // methods above set.
            switch (arrTimerReminderDBData.get(itemNumber).getStatus()) {
                case 0:
                    if (arrTimerReminderDBData.get(itemNumber).getType()
                            .equalsIgnoreCase("timer")) {
                        // Stopped timer
                        String lblTime = getCountdownStringValues(arrTimerReminderDBData
                                .get(itemNumber).getTimeRemaining());
                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);

                        // A non-zero remaining time marks a paused timer: Resume replaces Start,
                        // and the stored milliseconds are scaled to seconds, so 90500 becomes 90
                        // and reads 00:01:30. Zero means a fresh or reset timer, which shows its
                        // URL-decoded interval and Start.
                        if (arrTimerReminderDBData.get(itemNumber)
                                .getTimeRemaining() != 0) {
                            btnStart.setVisibility(View.GONE);
                            btnResume.setVisibility(View.VISIBLE);
                            btnReset.setClickable(true);
                            setButtonResetApha(btnReset, true, true);
                            tvsubCaption.setText(getCountdownStringValues((long) (arrTimerReminderDBData
                                    .get(itemNumber).getTimeRemaining() * 0.001)));
                            Utils.Logv("textcolour",
                                    "textcolour_white_getView_status_stop");
                            tvsubCaption.setTextColor(Color
                                    .parseColor("#ffffff"));
                            Utils.Logv("timer_inside_getview",
                                    "timer_inside_getview_status_Stop_Timer :"
                                            + (lblTime));
                        } else {
                            try {
                                tvsubCaption
                                        .setText(URLDecoder
                                                .decode(arrTimerReminderDBData
                                                        .get(itemNumber)
                                                        .getTimerReminderInterval(),
                                                        "utf-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            btnStart.setVisibility(View.VISIBLE);
                            btnResume.setVisibility(View.GONE);
                            btnReset.setClickable(false);
                            setButtonResetApha(btnReset, false, true);
                        }
                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);
                        tvsubCaption.setVisibility(View.VISIBLE);
                        lblCaptionSeparator1.setVisibility(View.VISIBLE);
                        lblCaptionSeparator2.setVisibility(View.VISIBLE);
                        btnToggleStop.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.GONE);
                        tvDateAlarm.setVisibility(View.GONE);
                        tvElapsed.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.GONE);
                        tvCaptionSeparatorAlarm.setVisibility(View.GONE);

                    } else if (arrTimerReminderDBData.get(itemNumber).getType()
                            .equalsIgnoreCase("alarm")) {
                        // Stopped alarm
                        getAlarmText(itemNumber, tvSubCaptionAlarm, tvDateAlarm);
                        // The end time is compared with the current epoch milliseconds: an alarm
                        // whose time has passed shows the elapsed label, a future one shows the
                        // toggle, labelled OFF while stopped.
                        final long futureTime = Long
                                .parseLong(arrTimerReminderDBData.get(itemNumber)
                                        .getEndTime());
                        Utils.Logv("timer_inside_getview",
                                "timer_inside_getview_status_Stop_Alarm ::: Id "
                                        + arrTimerReminderDBData.get(itemNumber)
                                                .getId());
                        setButtonResetApha(btnReset, false, false);
                        btnReset.setVisibility(View.GONE);
                        btnReset.setClickable(false);
                        btnStart.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        lblCaptionSeparator1.setVisibility(View.GONE);
                        lblCaptionSeparator2.setVisibility(View.GONE);
                        tvCaptionSeparatorAlarm.setVisibility(View.VISIBLE);
                        btnToggleStop.setVisibility(View.VISIBLE);
                        tvsubCaption.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.VISIBLE);
                        tvDateAlarm.setVisibility(View.VISIBLE);
                        tvSubCaptionAlarm.setVisibility(View.VISIBLE);
                        btnToggleStop.setText("OFF");
                        if (futureTime < System.currentTimeMillis()) {
                            tvElapsed.setVisibility(View.VISIBLE);
                            btnToggleStop.setVisibility(View.GONE);
                        } else {
                            btnToggleStop.setVisibility(View.VISIBLE);
                            tvElapsed.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 1:
                    if (arrTimerReminderDBData.get(itemNumber).getType()
                            .equalsIgnoreCase("timer")) {
                        // Running timer
                        Utils.Logv("timer_inside_getview",
                                "timer_inside_getview_status_Running_Timer");
                        // A running timer's count comes from Ma10IntentService.getCountOf and is
                        // scaled by 0.001 to seconds before formatting.
                        String afterTime = getCountdownStringValues((long) (0.001 * Ma10IntentService
                                .getCountOf(arrTimerReminderDBData
                                        .get(itemNumber).getId())));
                        tvsubCaption.setText(afterTime);
                        btnStart.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        btnResume.setVisibility(View.GONE);
                        btnToggleStop.setVisibility(View.GONE);
                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);
                        lblCaptionSeparator1.setVisibility(View.VISIBLE);
                        lblCaptionSeparator2.setVisibility(View.VISIBLE);
                        tvCaptionSeparatorAlarm.setVisibility(View.GONE);
                        tvsubCaption.setVisibility(View.VISIBLE);
                        rlAlarmLayout.setVisibility(View.GONE);
                        tvElapsed.setVisibility(View.GONE);
                        tvDateAlarm.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.GONE);
                        Utils.Logv("textcolour",
                                "textcolour_white_getview_status_running");
                        tvsubCaption.setTextColor(Color.parseColor("#ffffff"));
                        // Overrides the setClickable(true) above, so a running timer ends with
                        // Reset visible but dim and unclickable.
                        btnReset.setClickable(false);
                        setButtonResetApha(btnReset, false, true);
                    } else if (arrTimerReminderDBData.get(itemNumber).getType()
                            .equalsIgnoreCase("alarm")) {
                        // Running alarm
                        final long futureTime = Long
                                .parseLong(arrTimerReminderDBData.get(itemNumber)
                                        .getEndTime());
                        getAlarmText(itemNumber, tvSubCaptionAlarm, tvDateAlarm);
                        Utils.Logv("timer_inside_getview",
                                "timer_inside_getview_status_Running_Alarm:: Id "
                                        + arrTimerReminderDBData.get(itemNumber)
                                                .getId());
                        btnStart.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        lblCaptionSeparator1.setVisibility(View.GONE);
                        lblCaptionSeparator2.setVisibility(View.GONE);
                        tvCaptionSeparatorAlarm.setVisibility(View.VISIBLE);
                        tvsubCaption.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.VISIBLE);
                        tvDateAlarm.setVisibility(View.VISIBLE);
                        setButtonResetApha(btnReset, false, false);
                        btnReset.setVisibility(View.GONE);
                        btnReset.setClickable(false);
                        btnReset.invalidate();
                        // A running alarm is labelled ON; as in the stopped branch, the toggle
                        // shows only while the end time is still ahead, and the elapsed label
                        // shows otherwise.
                        btnToggleStop.setText("ON");
                        Utils.Logv("TIMER", futureTime + " : "
                                + System.currentTimeMillis());
                        if (futureTime < System.currentTimeMillis()) {
                            tvElapsed.setVisibility(View.VISIBLE);
                            btnToggleStop.setVisibility(View.GONE);
                        } else {
                            btnToggleStop.setVisibility(View.VISIBLE);
                            tvElapsed.setVisibility(View.GONE);
                        }
                    }

                    break;

                case 2:
                    if (arrTimerReminderDBData.get(itemNumber).getType()
                            .equalsIgnoreCase("timer")) {
                        // Completed timer
                        Utils.Logv("timer_inside_getview",
                                "timer_inside_getview_status_Completed_Timer:: Id "
                                        + arrTimerReminderDBData.get(itemNumber)
                                                .getId());
                        // A completed timer shows a fixed red 00:00:00, with Reset the only active
                        // control.
                        tvsubCaption.setText("00:00:00");
                        btnStart.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        btnReset.setVisibility(View.VISIBLE);
                        btnReset.setClickable(true);
                        lblCaptionSeparator1.setVisibility(View.VISIBLE);
                        lblCaptionSeparator2.setVisibility(View.VISIBLE);
                        btnToggleStop.setVisibility(View.GONE);
                        tvCaptionSeparatorAlarm.setVisibility(View.GONE);
                        tvsubCaption.setVisibility(View.VISIBLE);
                        rlAlarmLayout.setVisibility(View.GONE);
                        tvDateAlarm.setVisibility(View.GONE);
                        tvSubCaptionAlarm.setVisibility(View.GONE);
                        tvElapsed.setVisibility(View.GONE);
                        tvsubCaption.setTextColor(Color.parseColor("#ff0000"));
                        setButtonResetApha(btnReset, true, true);
                        btnReset.setClickable(true);
                    } else if (arrTimerReminderDBData.get(itemNumber).getType()
                            .equalsIgnoreCase("alarm")) {
                        // Completed alarm
                        final long futureTime = Long
                                .parseLong(arrTimerReminderDBData.get(itemNumber)
                                        .getEndTime());
                        // The settings at the end of this branch are applied last, so a completed
                        // alarm ends with tvElapsed shown and the toggle hidden whatever this
                        // comparison gives.
                        if (futureTime < System.currentTimeMillis()) {
                            tvElapsed.setVisibility(View.VISIBLE);
                            btnToggleStop.setVisibility(View.GONE);
                        } else {
                            btnToggleStop.setVisibility(View.VISIBLE);
                            tvElapsed.setVisibility(View.GONE);
                        }
                        getAlarmText(itemNumber, tvSubCaptionAlarm, tvDateAlarm);
                        Utils.Logv("timer_inside_getview",
                                "timer_inside_getview_status_Completed_Alarm:: Id "
                                        + arrTimerReminderDBData.get(itemNumber)
                                                .getId());
                        btnStart.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        setButtonResetApha(btnReset, false, false);
                        btnReset.setVisibility(View.GONE);
                        btnReset.setClickable(false);
                        if (lblCaptionSeparator1.getVisibility() == View.VISIBLE) {
                            lblCaptionSeparator1.setVisibility(View.GONE);
                        }
                        lblCaptionSeparator2.setVisibility(View.GONE);
                        tvsubCaption.setTextColor(Color.parseColor("#ffffff"));
                        tvCaptionSeparatorAlarm.setVisibility(View.VISIBLE);
                        btnToggleStop.setVisibility(View.GONE);
                        tvsubCaption.setVisibility(View.GONE);
                        rlAlarmLayout.setVisibility(View.VISIBLE);
                        tvDateAlarm.setVisibility(View.VISIBLE);
                        tvSubCaptionAlarm.setVisibility(View.VISIBLE);
                        tvElapsed.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // OnClick Listners

            if(arrTimerReminderDBData.get(itemNumber).getType()
                    .equalsIgnoreCase("timer")) {
                // Start, Pause, Resume and Reset get listeners only on timer rows. Each handler
                // swaps the row's buttons first, so the press shows at once, then reports it to
                // MA10.
                btnPause.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.Logv("TIMER", "id --> " + item.getId());
                        Utils.Logv("TIMER", "pause position --> "
                                + getPositionById(item.getId()));

                        btnStart.setVisibility(View.GONE);
                        btnResume.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        setButtonResetApha(btnReset, true, true);
                        btnReset.setClickable(true);
                        ma10.buttonClicked(v, BTN_PAUSE);
                    }
                });

                // Reset switches the row back to Start without changing Reset's own opacity or
                // clickability.
                btnReset.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        btnStart.setVisibility(View.VISIBLE);
                        btnResume.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        ma10.buttonClicked(v, BTN_RESET);
                    }
                });

                btnResume.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.Logv("TIMER", "id --> " + item.getId());
                        Utils.Logv("TIMER", "resume position --> "
                                + getPositionById(item.getId()));

                        btnStart.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        setButtonResetApha(btnReset, false, true);
                        btnReset.setClickable(false);
                        ma10.buttonClicked(v, BTN_RESUME);
                    }
                });

                btnStart.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.Logv("TIMER", "id --> " + item.getId());
                        Utils.Logv("TIMER", "start position --> "
                                + getPositionById(item.getId()));

                        btnStart.setVisibility(View.GONE);
                        btnResume.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        setButtonResetApha(btnReset, false, true);
                        btnReset.setClickable(false);
                        ma10.buttonClicked(v, BTN_START);
                    }
                });
            }

            // Delete, the stop toggle and the item container are wired for both timers and alarms.
            btnDeleteTimer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ma10.buttonClicked(v, BTN_DELETE);
                }
            });

            final Button toggleBtnStop = btnToggleStop;
            btnToggleStop.setSelected(arrTimerReminderDBData.get(itemNumber).getStatus() == 1);
            // The button's selected state flips on each click, and ON or OFF follows the new
            // state. The state is taken from the item's status at each bind.
            btnToggleStop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Handle Alarm Stop
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        toggleBtnStop.setText("ON");
                        ma10.buttonClicked(v, TOGGLE_ON);
                    } else {
                        toggleBtnStop.setText("OFF");
                        ma10.buttonClicked(v, TOGGLE_OFF);
                    }
                }
            });

            // A tap anywhere on the item container reports BTN_LIST_VIEW.
            rlItemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ma10.buttonClicked(v, BTN_LIST_VIEW);
                }
            });

            try {
                // Titles are URL-decoded before display. A title that cannot be decoded, such as
                // one holding a bare '%', is shown as stored.
                String caption = arrTimerReminderDBData.get(itemNumber).getTimerReminderTitle();
                try {
                    caption = URLDecoder.decode(caption, "utf-8");
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                lblCaption.setText(caption);
                // font change start
                lblCaption.setTextSize(captionFontSize);
                lblCaption.setTypeFace(6);
    			lblCaption.setTextColor(Color.parseColor("#A2989A"));
    			// Replaces the size 30 set earlier, so countdown text is drawn at 50.
    			tvsubCaption.setTextSize(subCaptionFontSize);
                // font change end
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // A non-empty type takes the first branch, where a timer's countdown label is made
            // visible again.
            if (!arrTimerReminderDBData.get(itemNumber).getType()
                    .equalsIgnoreCase(null)
                    && !arrTimerReminderDBData.get(itemNumber).getType()
                            .equals("")) {
                if (arrTimerReminderDBData.get(itemNumber).getType()
                        .equalsIgnoreCase("timer")) {
                    // timer
                    tvsubCaption.setVisibility(View.VISIBLE);
                }
            } else {
                // alarm
                if (arrTimerReminderDBData.get(itemNumber).getType()
                        .equalsIgnoreCase("alarm")) {
                    tvsubCaption.setVisibility(View.GONE);
                }
            }
            // Striping follows the list position: the falternateColors overlay is hidden on even
            // positions (0, 2, ...) and shown on odd ones.
            row.findViewById(R.id.falternateColors).setVisibility((position % 2 == 0) ? View.GONE : View.VISIBLE);
        }
        return row;
    }
}
