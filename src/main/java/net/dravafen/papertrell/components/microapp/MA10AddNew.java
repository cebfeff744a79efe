/*
 * Collects a title plus either a countdown duration (tab 1, three number pickers) or a calendar
 * date and time (tab 2, dialog pickers), then inserts one row into the MA10 table and, for alarms,
 * schedules a broadcast through AlarmManager. onCreate reads the tab from the intent, binds views
 * in init, styles them in setUI, seeds yr, mon, day, hr and min from the clock and wires the
 * pickers. Each picker change and each dialog result runs updateButtonStatus, which enables Add
 * only for a non-zero timer or an alarm moment not before the screen opened. The dialog fragments
 * fetch the host activity and hand results to its dateSetListener and timeSetListener, which write
 * the shared fields. alarmTime and alarmDate are static, so getAlarmTime and getAlarmDate return
 * them after the activity is gone.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA10AddNew extends Activity  {

	private ImageView ivHeader,ivBG,ivheaderShadow;
	private PTextView btnCancel,btnAdd;
	private PTextView tvDateView;
	private EditText labelinput;
	private RelativeLayout rlContainer;
	private RelativeLayout timerPickerView;
	private LinearLayout datePickerView;
	private LinearLayout llTimeLayout;
	private PTextView tvHourview;
	private PTextView tvTitle;
	private	PTextView tvMinView;
	private NumberPicker hourPicker = null;
	private NumberPicker minPicker = null;
	private NumberPicker secsPicker = null;
	private LinearLayout llTimeLayoutbelow11;
	private Context mContext;
	private int selectedTabId;
	/**
	 * Captured once when the activity is built; the alarm check compares against this fixed
	 * moment, not the live clock.
	 */
	private Calendar now = Calendar.getInstance();
	private String reminderType = "timer";
	private GlideUtils glideUtils;
	/**
	 * Static; cleared and refilled on every save.
	 */
	static String itemText = "";
	private TimePicker timerTpBelow11 ;
	/**
	 * Month abbreviation, two-digit day and four-digit year, used for the date label and
	 * alarmDate.
	 */
	private SimpleDateFormat sdf  = new SimpleDateFormat("MMM dd yyyy");
	/**
	 * hr, min, yr, mon and day hold the alarm moment; mon is zero-based as Calendar.MONTH is.
	 */
	private int hr = 0;
	private int min = 0;
	/**
	 * Timer duration from the three number pickers; each stays 0 unless its picker is moved.
	 */
	private int mCurrentHour = 0;
	private int mCurrentMinute = 0;
	private int mCurrentSeconds = 0;
	private int yr = 0;
	private int mon = 0;
	private int day = 0;
	private DatePickerDialog datePickerDialog = null;
	private TimePickerDialog timePickerDialog = null;
	private static String alarmTime = "";
	private static String alarmDate = "";
	private DBProcessor dbProcessor = null;

	/**
	 * Pads single digits for the pickers, so 7 shows as "07" and 12 stays "12".
	 */
	public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER =
			new NumberPicker.Formatter() {
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance finishes at once instead of rebuilding its picker and dialog state.
		if(savedInstanceState!=null)
		{
			finish();
			return;
		}

		setContentView(R.layout.add_new_timer_alarm);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		mContext = this;

		// A missing extra means the timer tab; any value other than 1 or 2 skips both branches
		// below and keeps reminderType "timer".
		selectedTabId=getIntent().getIntExtra("selectedTabValue", 1);
		// init runs updateButtonStatus before the date and time fields are seeded, so Add starts
		// disabled on either tab until a value changes.
		init();
		setUI();
		yr=now.get(Calendar.YEAR);
		mon=now.get(Calendar.MONTH);
		day=now.get(Calendar.DAY_OF_MONTH);
		hr=now.get(Calendar.HOUR_OF_DAY);
		min=now.get(Calendar.MINUTE);
		// Uses the current seconds here, while the time dialogs later fix seconds at 0.
		alarmTime=getTimeinHHMMSSFormat(""+hr, ""+min, ""+now.get(Calendar.SECOND));
		alarmDate=""+sdf.format(now.getTime());
		// Only the date fields are set, so the label shows today's date.
		Calendar cal=Calendar.getInstance();
		cal.set(yr, mon, day);
		alarmDate=""+sdf.format(cal.getTime());
		tvDateView.setText(alarmDate);

		// Tab 1 shows only the hour, minute and second pickers; tab 2 shows the date row and hides
		// them.
		if(selectedTabId==1){
			reminderType = "timer";
			datePickerView.setVisibility(View.GONE);
			tvTitle.setText("NEW TIMER");
			llTimeLayoutbelow11.setVisibility(View.GONE);
			timerPickerView.setVisibility(View.VISIBLE);
		}else if(selectedTabId==2){
			reminderType = "alarm";
			tvTitle.setText("NEW ALARM");
			datePickerView.setVisibility(View.VISIBLE);
			timerPickerView.setVisibility(View.GONE);
		}

		btnAdd.setTypeFace(10);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSaveClicked();
			}
		});
		btnCancel.setTypeFace(5);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Pickers run 0-23 hours and 0-59 minutes and seconds; the initial getValue reads 0, which
		// is what a timer saves if its picker is never moved.
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setFormatter(TWO_DIGIT_FORMATTER);
		mCurrentHour = hourPicker.getValue();
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				// Runs before mCurrentHour is updated, but it reads hourPicker.getValue()
				// directly, so it already sees the new value.
				updateButtonStatus();
				mCurrentHour = newVal;

				// The picker runs 0-23, so a timer keeps 12 as twelve hours; only the alarm tab,
				// whose time comes from the time dialog, would map 12 to 0.
				if(selectedTabId==2 && mCurrentHour==12)
					mCurrentHour = 0;

				int hr = mCurrentHour;
			}

		});
		minPicker.setMinValue(0);
		minPicker.setMaxValue(59);
		minPicker.setFormatter(TWO_DIGIT_FORMATTER);
		mCurrentMinute = minPicker.getValue();
		minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateButtonStatus();
				mCurrentMinute = newVal;
			}
		});
		secsPicker.setMinValue(0);
		secsPicker.setMaxValue(59);
		secsPicker.setFormatter(TWO_DIGIT_FORMATTER);
		mCurrentSeconds = secsPicker.getValue();
		secsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateButtonStatus();
				mCurrentSeconds = newVal;
			}
		});

		// Pads the initial label, so 9 shows as "09".
		if(hr < 10){
			tvHourview.setText("0"+hr);
		} else {
			tvHourview.setText(""+hr);
		}
		if(min < 10){
			tvMinView.setText("0"+ min);
		} else{
			tvMinView.setText(""+min);
		}
	}


	/**
	 * Timer tab: Add is disabled only when hours, minutes and seconds are all 0, so 00:00:05
	 * enables it. Alarm tab: cal gets the chosen date, hour and minute, and Add is disabled when
	 * that falls before now. The two tabs dim the button through different helpers.
	 */
	final void updateButtonStatus() {

		if(selectedTabId==1) {
			if(hourPicker.getValue()<=0&&minPicker.getValue()<=0&&secsPicker.getValue()<=0){
				btnAdd.setEnabled(false);
				setButtonAphaNew(btnAdd,false);
			} else {
				btnAdd.setEnabled(true);
				setButtonAphaNew(btnAdd,true);
			}
		} else if(selectedTabId==2){
			Calendar cal=Calendar.getInstance();
			cal.set(yr, mon, day, hr, min);
			Utils.Logv("TEST","now.getTimeInMillis() --> " + now.getTimeInMillis());
			Utils.Logv("TEST","cal.getTimeInMillis() --> "+cal.getTimeInMillis());
			if(now.getTimeInMillis() > cal.getTimeInMillis()) {
				Utils.Logv("TEST","Less than current time");
				btnAdd.setEnabled(false);
				setButtonApha(btnAdd,false);
			}else {
				Utils.Logv("TEST","Greater than current time");
				btnAdd.setEnabled(true);
				setButtonApha(btnAdd,true);
			}
		}

	}

	/**
	 * A zero-length AlphaAnimation with fillAfter holds the view at half alpha when disabled and
	 * full alpha when enabled; clearAnimation first drops any fill left by an earlier call.
	 */
	public void setButtonApha(View v, boolean enable) {

		AlphaAnimation alphaUp = new AlphaAnimation(1.0f, 1.0f);
		if(enable)
			alphaUp = new AlphaAnimation(1.0f, 1.0f);
		else
			alphaUp = new AlphaAnimation(1.0f, 0.5f);

		alphaUp.setDuration(0);
		v.clearAnimation();
		alphaUp.setFillAfter(true); 
		v.startAnimation(alphaUp);
	}

	/**
	 * Same dimming as setButtonApha, but without clearing the view's earlier animation first.
	 */
	public void setButtonAphaNew(View v, boolean enable) {

		AlphaAnimation alphaUp = new AlphaAnimation(1.0f, 1.0f);
		if(enable)
			alphaUp = new AlphaAnimation(1.0f, 1.0f);
		else
			alphaUp = new AlphaAnimation(1.0f, 0.5f);

		alphaUp.setDuration(0);

		alphaUp.setFillAfter(true); 
		v.startAnimation(alphaUp);
	} 

	/**
	 * Must run after setContentView, since every lookup reads the inflated layout; the time row
	 * and date label open the picker dialogs.
	 */
	private void init() {

		ivHeader=(ImageView)findViewById(R.id.ivHeader);
		ivBG=(ImageView)findViewById(R.id.ivBG);
		ivheaderShadow=(ImageView)findViewById(R.id.ivheaderShadow);
		btnCancel=(PTextView)findViewById(R.id.btnCancel);
		btnAdd=(PTextView)findViewById(R.id.btnAdd);
		tvDateView=(PTextView)findViewById(R.id.tvDateView);
		labelinput= (EditText) findViewById(R.id.labelinput);
		rlContainer=(RelativeLayout)findViewById(R.id.rlContainer);
		timerPickerView = (RelativeLayout)findViewById(R.id.timerPickerView);
		datePickerView = (LinearLayout) findViewById(R.id.datepickerview);
		llTimeLayout=(LinearLayout) findViewById(R.id.llTimeLayout);
		tvHourview= (PTextView) findViewById(R.id.tvHourview);
		tvHourview.setTypeFace(5);
		tvTitle= (PTextView) findViewById(R.id.tvTitle);
		tvMinView= (PTextView) findViewById(R.id.tvMinview);
		tvMinView.setTypeFace(5);
		hourPicker = (NumberPicker) findViewById(R.id.hour);
		minPicker = (NumberPicker) findViewById(R.id.minute);
		secsPicker = (NumberPicker) findViewById(R.id.seconds);
		llTimeLayoutbelow11 = (LinearLayout)findViewById(R.id.llTimeLayoutbelow11);

		updateButtonStatus();

		llTimeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTimePickerDialog(v);
			}
		});

		tvDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
	}

	/**
	 * Shown through the activity's fragment manager under the tag "datePicker".
	 */
	public void showDatePickerDialog(View v) {   
		new DatePickerFragment().show(((Activity) mContext).getFragmentManager(), "datePicker");
	}

	// static, as the fragment manager requires; the dialog reports to the activity's listener
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens at today's date rather than the stored yr, mon and day, and its
			// result goes to the activity's dateSetListener, not this fragment's onDateSet.
			MA10AddNew activity = (MA10AddNew) getActivity();
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(activity,android.R.style.Theme_Holo_Dialog,activity.dateSetListener,year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
		}
	}

	/**
	 * Stores the picked date (zero-based month), relabels it and rechecks Add; the time of day in
	 * calc is only used for formatting.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =
			new DatePickerDialog.OnDateSetListener() {	
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {	
			yr = year;
			mon = monthOfYear;
			day = dayOfMonth;

			Calendar calc = Calendar.getInstance();
			calc.set(yr, mon, day);
			alarmDate=""+sdf.format(calc.getTime());
			tvDateView.setText(alarmDate);
			updateButtonStatus();
		}
	};

	public void showTimePickerDialog(View v) {   
		new TimePickerFragment().show(((Activity) mContext).getFragmentManager(), "timePicker");
	}

	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			MA10AddNew activity = (MA10AddNew) getActivity();
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// The final true selects the 24-hour view; the dialog opens at the live clock, not at
			// the stored hr and min.
			return new TimePickerDialog(activity, android.R.style.Theme_Holo_Dialog, activity.timeSetListener,hour, minute,true);
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		}
	}

	/**
	 * Stores the picked hour and minute with seconds fixed at 0, pads both labels and rechecks
	 * Add.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour,int min1) {
			hr=hour;
			min=min1;
			alarmTime=getTimeinHHMMSSFormat(""+hr, ""+min, "0");

			tvHourview.setText(""+hr);
			if(hr<10){
				tvHourview.setText("0"+hr);
			}else{
				tvHourview.setText(""+hr);
			}
			if(min<10){
				tvMinView.setText("0"+min);
			}else{
				tvMinView.setText(""+min);
			}
			updateButtonStatus();
		}
	};

	/**
	 * Same handling as dateSetListener, and it also dismisses the datePickerDialog field.
	 */
	private class PickDate implements DatePickerDialog.OnDateSetListener {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			yr = year;
			mon=month;
			MA10AddNew.this.day = day;
			Calendar calc = Calendar.getInstance();
			calc.set(yr, mon, day);
			alarmDate=""+sdf.format(calc.getTime());
			tvDateView.setText(alarmDate);
			updateButtonStatus();
			datePickerDialog.dismiss();
		}
	}

	/**
	 * Same handling as timeSetListener.
	 */
	private class PickTime implements TimePickerDialog.OnTimeSetListener {
		public void onTimeSet(TimePicker view, int hour, int min1) {
			hr=hour;
			min=min1;
			alarmTime=getTimeinHHMMSSFormat(""+hr, ""+min, "0");

			tvHourview.setText(""+hr);
			if(hr<10){
				tvHourview.setText("0"+hr);
			}else{
				tvHourview.setText(""+hr);
			}
			if(min<10){
				tvMinView.setText("0"+min);
			}else{
				tvMinView.setText(""+min);
			}
			updateButtonStatus();
		}
	}

	/**
	 * A header value starting with '#' is parsed as a colour; any other value is read as a file
	 * path and loaded by Glide at screen width. On tablets the container is 70% of screen width,
	 * so 1200 px gives 840.
	 */
	private void setUI(){
		if(MA10.headerImage.startsWith("#"))
		{
			ivHeader.setBackgroundColor(Color.parseColor(MA10.headerImage));
		}
		else
		{
			File headerFile = new File(FileUtils.getSDCardPathOf(MA10.headerImage));
			GlideLib gLib = new GlideLib(mContext, headerFile, PapyrusConst.SCREEN_WIDTH, null);
			gLib.loadImageInto(ivHeader, new GlideListener() {

				@Override
				public void onLoadingStarted() {
				}

				@Override
				public void onLoadingComplete(Bitmap bitmap, int mVectorHeight, int mVectorWidth) {
				}

				@Override
				public void onLoadingFailed(GlideException failReason, Object model, Target target, boolean isFirstResource, ImageView view) {
				}
			});
		}

		glideUtils=new GlideUtils();
		glideUtils.setBackgroundImage(mContext, MA10.backgroundImage, ivBG, null);
		((FrameLayout.LayoutParams)ivHeader.getLayoutParams()).height=PapyrusConst.layoutHeights.getTopBarHeight();
		glideUtils.setheadershadowImg(mContext, ivheaderShadow);

		RelativeLayout.LayoutParams param=(RelativeLayout.LayoutParams)rlContainer.getLayoutParams();
		param.width=PapyrusConst.IS_TABLET?(int) (PapyrusConst.SCREEN_WIDTH*0.7):PapyrusConst.SCREEN_WIDTH;
		rlContainer.setLayoutParams(param);

	}
	/**
	 * Parses three numeric strings and pads each below 10, so ("7", "5", "30") gives "07:05:30"
	 * and "00" gives "00"; a non-numeric part throws NumberFormatException.
	 */
	public static String getTimeinHHMMSSFormat(String hh,String mm,String ss){

		int hr = Integer.parseInt(hh);
		int mi = Integer.parseInt(mm);
		int sc = Integer.parseInt(ss);
		String fullDate = "";
		if(hr<10)
			fullDate  = "0"+hr+":";
		else
			fullDate = hr+":";

		if(mi<10)
			fullDate = fullDate+"0"+mi+":";
		else
			fullDate = fullDate+mi+":";

		if(sc<10)
			fullDate = fullDate+"0"+sc;
		else
			fullDate = fullDate+sc;

		return fullDate;

	}
	/**
	 * Loaded on first use in shakeView and reused afterwards.
	 */
	private Animation shake = null;

	private void shakeView(EditText condition) {
		if(shake==null)
			shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
		condition.startAnimation(shake);
	}
	/**
	 * An empty or all-space title shows a toast, shakes the field and saves nothing. A timer
	 * stores its duration as Interval with Status 0 and no fire time; an alarm stores the fire
	 * moment in epoch millis with Status 1 and is scheduled before the row is written.
	 */
	private void onSaveClicked() {
		itemText = "";
		itemText = labelinput.getText().toString().trim();
		String timerQuery = "";
		if(itemText.equals("")){

			Utils.showToast(mContext, "Add a title");
			shakeView(labelinput);
			return;
		}
		if(dbProcessor == null)
			dbProcessor = new DBProcessor(mContext, 1);

		String eventIdentifier = "";
		// A fresh random id per save, used as the row Id and in the alarm intent.
		String identifier = ""+UUID.randomUUID().toString();
		int enableStatus = 0;
		String time_fire = "";
		String timeinterval = "";

		if(selectedTabId==1) {
			timeinterval = getTimeinHHMMSSFormat(""+mCurrentHour, ""+mCurrentMinute, ""+mCurrentSeconds);

		}else if(selectedTabId==2) {

			enableStatus = 1;
			Calendar cal=Calendar.getInstance();
			// Seconds are zeroed so the alarm fires at the start of the chosen minute; hr 7 and
			// min 5 give the interval "07:05:00".
			cal.set(yr, mon, day, hr, min,0);
			time_fire = ""+cal.getTimeInMillis();
			timeinterval = getTimeinHHMMSSFormat(""+hr, ""+min, "00");

			Utils.Logv("TIMER","yr : "+yr+" Month : "+mon +" Day : "+ day+ " Hour :"+hr+ " Min : "+min);
			Utils.Logv("TIMER","timeInterval : "+timeinterval);
			Utils.Logv("TIMER","alarmDate : "+ alarmDate);
			Utils.Logv("TIMER","alarmTime : "+ alarmTime);

			Utils.Logv("STOPALARM", "Start id -->  : "+identifier);
			Utils.Logv("firstTime", "firstTime_setOrStopAlarm_onSaveClicked");
			// isEnabled false sends isElapsed 0 in the intent, and isReset false schedules rather
			// than cancels.
			setOrStopAlarm(false, mContext, identifier,cal.getTimeInMillis(), itemText,timeinterval,"reminder",false);
		}

		if(identifier != null) {
			// Single quotes in the title are doubled so the SQL string literal stays intact
			String escapedTitle = itemText.replace("'", "''");
			// Values follow the column order, so time_fire lands in EndTime, empty strings fill
			// StartTime, PapertrellInternalLink and TimeRemaining, and Status goes in unquoted as
			// an integer.
			timerQuery = "insert into '"+MA10.MA10_TABLE_NAME+"' ('Id','Title','Interval','StartTime','EndTime','Type',"+
					"'PapertrellInternalLink','EventIdentifier','Status','TimeRemaining') VALUES("+
					String.format("'%s','%s','%s','%s','%s','%s','%s','%s',%d,'%s'",identifier,escapedTitle,timeinterval,""
							,time_fire,reminderType.toLowerCase(),""
							,eventIdentifier,enableStatus,"")+")";
			Utils.Logv("ADDNEW", "Query --> "+timerQuery);
		}	

		dbProcessor.executeDBManagement(timerQuery);
		// The caller gets RESULT_OK only from a save; Cancel finishes with the default
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Builds the broadcast for AlarmReceiver and either schedules or cancels it. Every call uses
	 * request code 1, so the data URI built from the identifier is what keeps PendingIntents of
	 * different alarms apart, since Intent matching compares data but ignores extras. Cancelling
	 * therefore needs the same identifier that scheduled the alarm.
	 */
	static void  setOrStopAlarm(boolean isEnabled, Context context, String identifier, long timeInMilli, String itemText, String timeInterval,String type, boolean isReset) {
		Utils.Logv("OFF", "OFF_insideToggle_OFF_setOrStop_before");
		Utils.Logv("OFF", "OFF_insideToggle_OFF_setOrStop_after");
		Utils.Logv("firstTime", "firstTime_setOrStopAlarm");
		Utils.Logv("firstTime", "firstTime_setOrStopAlarm_millis :"+timeInMilli);
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.putExtra("description",itemText);
		alarmIntent.putExtra("interval",timeInterval);
		alarmIntent.putExtra("millis",timeInMilli);
		alarmIntent.putExtra("type",type);
		alarmIntent.putExtra("Id",identifier);
		alarmIntent.putExtra("isElapsed",isEnabled?1:0);
		alarmIntent.setData(Uri.parse("myalarms://"+identifier));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am=(AlarmManager)context.getSystemService(ALARM_SERVICE);

		// Rebuilds the moment without seconds or milliseconds, so a time of 10:15:42.300 triggers
		// at 10:15:00.000.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMilli);
		Utils.Logv("firstTime", "firstTime_setOrStopAlarm_millis :"+timeInMilli);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		Calendar calendarDown = Calendar.getInstance();
		calendarDown.set(year, month, day, hour, min, 0);

		long timeToTrigger = calendarDown.getTimeInMillis();

		// RTC_WAKEUP fires at the wall-clock time and wakes the device; a reset cancels the
		// PendingIntent and removes it from AlarmManager.
		if(!isReset)
			am.set(AlarmManager.RTC_WAKEUP, timeToTrigger, pendingIntent);
		else {
			pendingIntent.cancel();
			am.cancel(pendingIntent);
		}
	}

	/**
	 * Returns the value last set by this screen; it is "" before any screen has run.
	 */
	public static String getAlarmTime(){
		return alarmTime;
	}

	public static String getAlarmDate() {
		return alarmDate;
	}
}
