package net.dravafen.papertrell.baselibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to confirm leaving the app (standalone book, back pressed on its home screen).
 * Yes finishes the activity the dialog was built for; No only closes the dialog. Call show() to
 * display it.
 */
public class ExitAlertDIalog extends AlertDialog.Builder {

	private Context mContext;

	public ExitAlertDIalog(Context context) {
		super(context);
		mContext = context;

		setTitle(context.getResources().getString(R.string.app_name));
		setMessage(context.getResources().getString(R.string.exit_alert_message));
		setCancelable(true);

		setPositiveButton(context.getResources().getString(R.string.exit_alert_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mContext instanceof Activity) {
							((Activity) mContext).finish();
						}
					}
				});

		setNegativeButton(context.getResources().getString(R.string.exit_alert_no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
}
