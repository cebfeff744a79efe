/*
 * Builds its whole layout in code inside onCreate from the fields the constructor stored, so the
 * texts and labels are fixed once the dialog is first shown. The window's own title bar is removed
 * and its background made transparent, leaving only the rounded white panel. Each button carries
 * its index as a tag and shares one click listener, which maps a tap back to the index and decides
 * whether to dismiss.
 */
package net.dravafen.papertrell.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;

/**
 * A message dialog with a title (left out when empty), a message and one button per label, laid
 * out left to right in the order given. A tap on button i calls the listener with i; the dialog
 * closes when the listener returns true, or at once when there is no listener.
 */
public class CustomDialog extends Dialog {

    private Context mContext;
    private String[] buttonLabels;
    private String title;
    private String message;
    private CustomDialogListener listener;

    public CustomDialog(Context context, String[] buttonLabels, String title, String message,
                        CustomDialogListener listener) {
        super(context);
        this.mContext = context;
        // A null label array becomes empty, and the dialog then has no buttons; only the usual
        // dialog cancel paths close it.
        this.buttonLabels = buttonLabels != null ? buttonLabels : new String[0];
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set; calling it after
        // setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        int padding = dpToPx(20);

        LinearLayout llRoot = new LinearLayout(mContext);
        llRoot.setOrientation(LinearLayout.VERTICAL);
        llRoot.setPadding(padding, padding, padding, dpToPx(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(4));
        llRoot.setBackground(background);

        // A title of only whitespace counts as empty and is left out; the message is shown as
        // given, whitespace included.
        if (title != null && title.trim().length() > 0) {
            TextView tvTitle = new TextView(mContext);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.parseColor("#222222"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvTitle.setPadding(0, 0, 0, dpToPx(12));
            llRoot.addView(tvTitle);
        }

        if (message != null && message.length() > 0) {
            TextView tvMessage = new TextView(mContext);
            tvMessage.setText(message);
            tvMessage.setTextColor(Color.parseColor("#444444"));
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            llRoot.addView(tvMessage);
        }

        LinearLayout llButtons = new LinearLayout(mContext);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes the buttons to the trailing edge while keeping their order, index 0
        // first.
        llButtons.setGravity(Gravity.END);
        llButtons.setPadding(0, dpToPx(16), 0, 0);
        for (int index = 0; index < buttonLabels.length; index++) {
            Button button = new Button(mContext);
            button.setText(buttonLabels[index]);
            button.setTextColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            button.setBackgroundColor(Color.TRANSPARENT);
            // The index is stored boxed as an Integer; onButtonClick casts it back.
            button.setTag(index);
            button.setOnClickListener(onButtonClick);
            llButtons.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        llRoot.addView(llButtons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(llRoot);
        // The transparent window background lets the panel's rounded corners show.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            // Without a listener every button closes the dialog; with one, returning false keeps
            // it open, e.g. to check input before closing.
            if (listener == null || listener.onBtnClicked(index)) {
                dismiss();
            }
        }
    };

    /**
     * Scales by the display density and truncates, e.g. 20dp at density 2.0 gives 40px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics());
    }

    public interface CustomDialogListener {
        /**
         * @param index position of the tapped button in the labels given to the dialog
         * @return true to close the dialog
         */
        boolean onBtnClicked(int index);
    }
}
