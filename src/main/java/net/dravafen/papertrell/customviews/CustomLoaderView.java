package net.dravafen.papertrell.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen loader that blocks the screen while something long runs (e.g. switching shelves):
 * a spinner with a title (left out when empty) and a message. It cannot be cancelled by the user;
 * the caller closes it with hidePopUp().
 */
public class CustomLoaderView {

    private Context mContext;
    private String title;
    private String message;
    private Dialog dialog;

    public CustomLoaderView(Context context, String title, String message) {
        this.mContext = context;
        this.title = title;
        this.message = message;
    }

    public void showPopup() {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = createDialog();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hidePopUp() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The window was already gone with its activity.
            e.printStackTrace();
        }
    }

    private Dialog createDialog() {
        Dialog loader = new Dialog(mContext);
        loader.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loader.setCancelable(false);
        loader.setCanceledOnTouchOutside(false);

        LinearLayout llContent = new LinearLayout(mContext);
        llContent.setOrientation(LinearLayout.VERTICAL);
        llContent.setGravity(Gravity.CENTER);
        llContent.setBackgroundColor(Color.parseColor("#CC000000"));

        if (title != null && title.trim().length() > 0) {
            TextView tvTitle = new TextView(mContext);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvTitle.setGravity(Gravity.CENTER);
            llContent.addView(tvTitle);
        }

        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminate(true);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                mContext.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.setMargins(0, margin, 0, margin);
        llContent.addView(progressBar, progressParams);

        if (message != null && message.length() > 0) {
            TextView tvMessage = new TextView(mContext);
            tvMessage.setText(message);
            tvMessage.setTextColor(Color.WHITE);
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvMessage.setGravity(Gravity.CENTER);
            llContent.addView(tvMessage);
        }

        loader.setContentView(llContent);
        Window window = loader.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return loader;
    }
}
