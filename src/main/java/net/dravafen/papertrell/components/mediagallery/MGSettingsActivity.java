/*
 * Settings screen for the media gallery. It adjusts a global sleep timer in 15-minute steps, sets
 * playback speed from a horizontal wheel, and deletes all downloaded media for the book. All of
 * its state lives in static PlayerConstants fields, which it shares with SongServiceManager. It
 * pushes each change to that service and saves the speed to the database. A Handler runnable
 * refreshes the remaining-time label once per second while a timer is set.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.service.SongServiceManager;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.horizontalwheelview.HorizontalWheelView;

public class MGSettingsActivity extends PapyrusBaseLibraryActivity implements
		View.OnClickListener {

	/**
	 * Constants
	 */
	private final int ID_SLEEP_TIMER_LESS = 0;
	private final int ID_SLEEP_TIMER_MORE = 1;
	private final int ID_PLAYBACK_SPEED = 2;
	private final int ID_DELETE_ALL = 3;

	/**
	 * Variables
	 */
	private int currSleepHour = 0, currSleepMin = 0;
	private Context mContext;
	private String instanceId = "";
	/**
	 * Three hours in milliseconds (10,800,000), the upper bound checked before adding a step.
	 */
	private final long timerMaxValue = 1000 * 60 * 60 * 3;
	private final long timerMinValue = 0;
	boolean isPM = false;
	Handler handler = new Handler();
	/**
	 * Remaining time is measured from SLEEP_TIMER_START_TIME, so the label counts down even though
	 * SLEEP_TIMER_TIME itself stays fixed.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (PlayerConstants.SLEEP_TIMER_TIME > timerMinValue) {
				// Example: a 3,600,000 ms timer started 1,800,000 ms ago leaves 1,800,000 ms,
				// which is 30 minutes and shows "0:30 remaining".
				long remainingTime = (PlayerConstants.SLEEP_TIMER_TIME + PlayerConstants.SLEEP_TIMER_START_TIME)
						- System.currentTimeMillis();

				if (remainingTime > timerMinValue) {
					int minutes = (int) (remainingTime / 1000 / 60);
					int min = minutes % 60;
					int h = minutes / 60;

					String parsedTime = String.format("%d:%02d", h, min);
					tvTimerRemainig.setText(parsedTime + " remaining");
				}
				// Re-posts itself every second while the timer is positive, even after
				// remainingTime drops to zero or below, in which case the label is simply left
				// unchanged.
				handler.postDelayed(runnable, 1000);
			} else {
				// A timer cleared elsewhere (for example by clearDB) ends the loop here and resets
				// both labels.
				handler.removeCallbacks(runnable);
				tvTimerRemainig.setText(R.string.sleep_timer_msg);
				tvTimerOptions.setText(timerMinValue + "M");
			}

		}
	};

	/**
	 * Views
	 */
	FrameLayout flHeaderContent;
	PTextView txtHeader, tvTimerOptions, tvTimerRemainig,
			tvPlaybackSpeedValue;
	LinearLayout llSleepTimer, llPlaybackSpeed, llDeleteAll;
	Button btnTimerPlus, btnTimerMinus;
	HorizontalWheelView hwvSpeedControl;

	/**
	 * setContentView must come before init, and init before setTopBar and setSpeedValue, because
	 * the latter two use the views that init looks up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = MGSettingsActivity.this;
		setContentView(R.layout.activity_mgsettings);

		init();
		setTopBar();
		setSpeedValue();
		instanceId = getIntent().getStringExtra("instnaceId");
		if (PlayerConstants.SLEEP_TIMER_TIME > 0) {
			setRemainingTimer();
		}

	}

	/**
	 * To initialize all the views and control
	 */
	private void init() {
		flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
		txtHeader = (PTextView) findViewById(R.id.txtHeader);

		llSleepTimer = (LinearLayout) findViewById(R.id.llSleepTimer);
		tvTimerRemainig = (PTextView) findViewById(R.id.tvTimerRemainig);
		btnTimerPlus = (Button) findViewById(R.id.btnTimerPlus);
		btnTimerMinus = (Button) findViewById(R.id.btnTimerMinus);
		tvTimerOptions = (PTextView) findViewById(R.id.tvTimerOptions);
		// These setId calls replace the layout ids with the small constants that onClick switches
		// on, so findViewById with the old R.id values no longer finds these views.
		btnTimerPlus.setId(ID_SLEEP_TIMER_MORE);
		btnTimerMinus.setId(ID_SLEEP_TIMER_LESS);

		llPlaybackSpeed = (LinearLayout) findViewById(R.id.llplaybackspeed);
		llPlaybackSpeed.setId(ID_PLAYBACK_SPEED);
		tvPlaybackSpeedValue = (PTextView) findViewById(R.id.tvPlaybackspeedValue);
		hwvSpeedControl = (HorizontalWheelView) findViewById(R.id.hwvSpeedControl);

		llDeleteAll = (LinearLayout) findViewById(R.id.llDeleteAll);
		llDeleteAll.setId(ID_DELETE_ALL);

		// Each wheel rotation event recalculates the speed. Small moves usually leave it unchanged
		// because of the snapping in calculateSpeedFromDegree.
		hwvSpeedControl
				.setListener(new HorizontalWheelView.Listener() {
					@Override
					public void onRotationChanged(double radians) {
						changePlaybackSpeed();

					}
				});
		btnTimerPlus.setOnClickListener(this);
		btnTimerMinus.setOnClickListener(this);
		llDeleteAll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_SLEEP_TIMER_MORE:
			// Example: at 9,900,000 ms (2h45) one more step reaches exactly 3 hours, and further
			// presses do nothing.
			if (PlayerConstants.SLEEP_TIMER_TIME < timerMaxValue) {
				// step of 15 minutes
				PlayerConstants.SLEEP_TIMER_TIME = PlayerConstants.SLEEP_TIMER_TIME + 900000L;
				SongServiceManager.setSleepTimer();
				setRemainingTimer();
			}
			break;
		case ID_SLEEP_TIMER_LESS:
			if (PlayerConstants.SLEEP_TIMER_TIME > timerMinValue) {
				PlayerConstants.SLEEP_TIMER_TIME = PlayerConstants.SLEEP_TIMER_TIME - 900000L;
				SongServiceManager.setSleepTimer();
				setRemainingTimer();
			}
			break;
		case ID_PLAYBACK_SPEED:
			changePlaybackSpeed();
			break;
		case ID_DELETE_ALL:
			showConfirmationDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * To set the top bar property
	 */
	private void setTopBar() {
		flHeaderContent.setBackgroundColor(Color.WHITE);
		flHeaderContent.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		txtHeader.setTextColor(Color.BLACK);
	}

	private void setSpeedValue() {
		float value = 0.0f;
		// A stored speed of 0.99 stands for normal speed (changePlaybackSpeed writes 0.99 when 1
		// is chosen), so it is shown, and placed on the wheel, as 1.
		if (PlayerConstants.CURRENT_PLAYBACK_SPEED == (float) 0.99) {
			value = (float) 1;
		} else {
			value = PlayerConstants.CURRENT_PLAYBACK_SPEED;
		}
		tvPlaybackSpeedValue
				.setText(mContext
						.getString(R.string.playback_speed) + " " + value + "x");
		hwvSpeedControl.setDegreesAngle(calculateDegreeFromSpeed(value));
	}

	/**
	 * To set the remaining timer
	 */
	private void setRemainingTimer() {
		// Example: 4,500,000 ms is 75 minutes, so hour is 1 and the remainder is 15, giving "1H
		// 15M"; 2,700,000 ms gives "45M".
		int min = (int) (PlayerConstants.SLEEP_TIMER_TIME / 1000 / 60);

		int seconds = min % 60;
		int hour = min / 60;

		String timeStr = "";
		if (hour != 0)
			timeStr = String.format("%dH %02dM", hour, seconds);
		else
			timeStr = seconds + "M";

		tvTimerOptions.setText(timeStr);
		// Called from the UI thread, so the runnable runs at once and starts its one-second
		// refresh loop.
		runOnUiThread(runnable);
	}

	private void changePlaybackSpeed() {
		float current = calculateSpeedFromDegree((int) hwvSpeedControl
				.getDegreesAngle());

		// Speeds of 0.2 or below are rejected, and so is a value equal to the stored speed.
		if (current > 0.2 && current != PlayerConstants.CURRENT_PLAYBACK_SPEED) {
			float val = current;
			// A choice of exactly 1 is stored as 0.99, while the label still shows the value that
			// was chosen.
			if (current == 1)
				val = (float) 0.99;
			PlayerConstants.CURRENT_PLAYBACK_SPEED = val;
			tvPlaybackSpeedValue.setText(mContext
					.getString(R.string.playback_speed) + " "
					+ Float.toString(current) + "x");
			SongServiceManager.changePlaybackSpeed();

			updatePlayBackSpeed();
		}

	}

	/**
	 * to update the new speed into database
	 */
	private void updatePlayBackSpeed() {
		try {
			DBProcessor processor = new DBProcessor(mContext, 1);
			// There is no WHERE clause, so every row of the MG03 table gets the new speed.
			String sql = "UPDATE " + MG03.MG03_TABLE_NAME + " SET "
					+ "PlaybackSpeed" + "="
					+ PlayerConstants.CURRENT_PLAYBACK_SPEED;
			processor.executeDBManagement(sql);
		} catch (Exception e) {
		}

	}

	/**
	 * Deletion runs only when BOOK_MEDIA_DIR is non-empty and names an existing directory; the
	 * dialog is dismissed either way.
	 */
	private void showConfirmationDialog() {
		AlertDialog diag = new AlertDialog.Builder(mContext)
				.setTitle("Confirm delete?")
				.setMessage(
						getString(R.string.delete_all_dialog_msg))
				.setPositiveButton("Sure",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								if (!TextUtils
										.isEmpty(PlayerConstants.BOOK_MEDIA_DIR)) {
									final File dir = new File(
											PlayerConstants.BOOK_MEDIA_DIR);

									if (dir.exists() && dir.isDirectory()) {
										new AsyncTask<Void, Void, Void>() {

											@Override
											protected void onPreExecute() {
												// Playback is stopped before any files are removed,
												// so the service does not keep playing a file that
												// is about to be deleted.
												if (PlayerConstants.SERVICE_RUNNING) {
													PlayerConstants.CURRENT_SONG = null;
													SongServiceManager
															.stopService();
												}
												super.onPreExecute();
											}

											@Override
											protected Void doInBackground(
													Void... params) {
												deleteRecursive(dir);
												clearDB();
												return null;
											}

											@Override
											protected void onPostExecute(
													Void result) {

												// Preferences are cleared on the UI thread only
												// after the files and database rows have been
												// removed.
												mContext.getSharedPreferences(
														"AudioPref",
														Context.MODE_PRIVATE)
														.edit().clear().commit();
												super.onPostExecute(result);
											}
										}.execute();
									}
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		diag.show();
	}

	/**
	 * Deletes children before the parent, because a directory can only be deleted once it is
	 * empty.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}
		fileOrDirectory.delete();
	}

	private void clearDB() {
		// Removes last-played rows for this instance's AlbumId. A null instanceId becomes the text
		// "null" through String.valueOf.
		DBProcessor dbProcessor = new DBProcessor(mContext, 1);

		// quotes are doubled so the id stays inside the SQL literal
		String whereClause = "AlbumId" + " = '" + String.valueOf(instanceId).replace("'", "''")
				+ "'";
		dbProcessor.delete(PlayerConstants.MG03_LAST_PLAYED, whereClause);
		// Resetting the timer makes the refresh runnable stop on its next tick.
		PlayerConstants.SLEEP_TIMER_TIME = 0;
	}

	/**
	 * Maps the wheel angle to a speed: 36 degrees per tenth, with 0 degrees giving 1.0. Example:
	 * 36 degrees gives (0.1 + 1) * 10 = 11.0, fraction digit 0, so the speed is 1.1. At 54 degrees
	 * the value is 11.5, and digit 5 keeps the current speed.
	 */
	private float calculateSpeedFromDegree(float currentDegree) {
		float speed = 0, degree = currentDegree;
		speed = (degree / 360) + 1;
		speed *= 10;

		int decimalVal = (int) speed;
		float secondDegit = speed - decimalVal;
		int speedDbl = (int) (secondDegit * 10);
		// Only when the first fraction digit is 0, 1 or 9, that is near a tenth, does the speed
		// change. Digit 9 covers float results such as 10.999 that round up to the intended tenth.
		if (speedDbl <= 8 && speedDbl >= 2)
			speed = PlayerConstants.CURRENT_PLAYBACK_SPEED;
		else
			speed = Math.round(speed) / 10f;

		return speed;
	}

	@Override
	public void onBackPressed() {
		// Stops the one-second refresh so it does not keep running after the screen closes.
		handler.removeCallbacks(runnable);
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	/**
	 * The inverse of the speed mapping: for example, 1.5x gives (1.5 - 1) * 360 = 180 degrees.
	 */
	private double calculateDegreeFromSpeed(float speed) {
		double degree = 0;
		degree = (speed - 1.0) * 360.0;
		return degree;
	}
}
