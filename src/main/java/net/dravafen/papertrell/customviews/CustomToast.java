package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts drawn as white text on a rounded coloured band near the bottom of the screen. The plain
 * form uses a dark grey band; the coloured form takes the band colour (e.g. green for success).
 */
public class CustomToast {

    private static final int DEFAULT_BG_COLOR = Color.parseColor("#333333");

    private CustomToast() {
    }

    public static Toast makeText(Context context, String text, int duration) {
        return makeText(context, text, duration, DEFAULT_BG_COLOR);
    }

    public static Toast makeText(Context context, String text, int duration, int bgColor) {
        int paddingH = dpToPx(context, 16);
        int paddingV = dpToPx(context, 10);

        TextView tvMessage = new TextView(context);
        tvMessage.setText(text);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setPadding(paddingH, paddingV, paddingH, paddingV);

        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadius(dpToPx(context, 20));
        tvMessage.setBackground(background);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(tvMessage);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(context, 64));
        return toast;
    }

    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
