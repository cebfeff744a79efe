/*
 * Lets a host screen take over two moments of the search field through one listener: the back key
 * while the field still receives key events ahead of the keyboard, and a finished tap. Both hooks
 * are skipped when no listener is set.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that tells its listener when the back key is pressed while the keyboard is
 * up, before the keyboard consumes the key. With a listener set, the key is handed to it; without
 * one the field behaves as usual.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    private BackPressListener listener;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(BackPressListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both DOWN and UP of the back key are consumed so the keyboard sees neither, but the
        // listener runs only once, on UP.
        if (keyCode == KeyEvent.KEYCODE_BACK && listener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.backButtonClickEvent();
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    // A tap on the field asks the listener to show the search history in the dropdown.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The default handling runs first, so focus and cursor changes happen before showHistory;
        // its result is returned unchanged.
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.showHistory();
        }
        return handled;
    }

    public interface BackPressListener {
        void backButtonClickEvent();

        void showHistory();
    }
}
