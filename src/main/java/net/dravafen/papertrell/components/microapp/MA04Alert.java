/*
 * Shows a brief notice with an icon and a word for a checklist action, such as Added, Updated,
 * Checked or Removed. onCreate reads a message key from the "BundleExtra" bundle and maps it to a
 * label and an icon. The screen closes itself after three seconds, on a tap, or on back. All three
 * paths end in finishActivity, which clears the handler so that only the first call takes effect.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA04Alert extends Activity {


	ImageView ivImg;
	RelativeLayout llLayout;
	public static final String ALERT_MESSAGE_KEY = "Alert_Message";

	private static final int ALERT_DURATION = 3000;
	TextView tvMsg;
	private Handler mHandler = new Handler();
	/**
	 * This runnable is posted for ALERT_DURATION milliseconds and closes the notice when no tap or
	 * back press comes first.
	 */
	private Runnable ma04Alertbox = new Runnable() {
		public void run() {
			finishActivity();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		
		
		// This sets the scale-and-fade entry animation before the layout is shown.
		overridePendingTransition(R.animator.scale_fade_in,
				R.animator.scale_fade_out);
		setContentView(R.layout.ma04_alert);

		String message = "";

		message = this.getIntent().getBundleExtra("BundleExtra")
				.getString(ALERT_MESSAGE_KEY);

		tvMsg = (TextView) findViewById(R.id.tvMessage);
		ivImg = (ImageView) findViewById(R.id.ivimage);

		llLayout = (RelativeLayout) findViewById(R.id.lllayout);
		llLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View click) {
				finishActivity();
			}
		});

		mHandler.postDelayed(ma04Alertbox, ALERT_DURATION);
		boolean calledFromAddButton = false;

		// Five keys use the add_checklist icon; the first matches the "addGroup" constant from
		// MA04AddNew.
		if (message.equalsIgnoreCase(MA04AddNew.ADD_GROUP)) {
			calledFromAddButton = true;
			ivImg.setImageDrawable(getResources().getDrawable(
					R.drawable.add_checklist));
		} else if (message.equalsIgnoreCase("updateGroup")) {
			calledFromAddButton = true;
			ivImg.setImageDrawable(getResources().getDrawable(
					R.drawable.add_checklist));
		} else if (message.equalsIgnoreCase("addItem")) {
			calledFromAddButton = true;
			ivImg.setImageDrawable(getResources().getDrawable(
					R.drawable.add_checklist));
		} else if (message.equalsIgnoreCase("updateItem")) {
			calledFromAddButton = true;
			ivImg.setImageDrawable(getResources().getDrawable(
					R.drawable.add_checklist));
		} else if (message.equalsIgnoreCase("bookmarkAdded")) {
			calledFromAddButton = true;
			ivImg.setImageDrawable(getResources().getDrawable(
					R.drawable.add_checklist));
		}

		// The keys for adding, including "bookmarkAdded", become "Added", and the keys for
		// updating become "Updated".
		if (calledFromAddButton) {
			if (message.equalsIgnoreCase(MA04AddNew.ADD_GROUP))
				message = "Added";
			else if (message.equalsIgnoreCase("updateGroup"))
				message = "Updated";
			else if (message.equalsIgnoreCase("addItem"))
				message = "Added";
			else if (message.equalsIgnoreCase("updateItem"))
				message = "Updated";
			else if (message.equalsIgnoreCase("bookmarkAdded"))
				message = "Added";
		} else {
			// Check, uncheck and bookmark removal each get their own icon; any other key shows
			// "Added" with the layout's default image.
			if (message.equalsIgnoreCase("checkItem")) {
				message = "Checked";
				ivImg.setImageDrawable(getResources().getDrawable(
						R.drawable.check_item));
			} else if (message.equalsIgnoreCase("uncheckItem")) {
				message = "Unchecked";
				ivImg.setImageDrawable(getResources().getDrawable(
						R.drawable.uncheck_item));

			}
			else if (message.equalsIgnoreCase("bookmarkRemoved")) {
				message = "Removed";
				ivImg.setImageDrawable(getResources().getDrawable(
						R.drawable.remove_checklist));
				

			} else {
				message = "Added";
			}
		}

		tvMsg.setText(message);

	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	private void finishActivity() {
		// A null handler means the screen is already closing, so a later timer, tap or back press
		// does nothing.
		if (mHandler == null) {
			return;
		}

		// Removing the pending runnable stops the timer from calling finish a second time after a
		// tap or back press.
		mHandler.removeCallbacks(ma04Alertbox);
		mHandler = null;
		this.finish();
		// The fade animation replaces the default exit transition.
		overridePendingTransition(R.animator.fadein, R.animator.fadeout);
	}

}
