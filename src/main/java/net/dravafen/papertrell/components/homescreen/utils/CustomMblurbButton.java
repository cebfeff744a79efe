/*
 * Image button whose click and touch handling is attached only when initMblurbBtn is called.
 * Before that call, this class sets no listeners.
 */
package net.dravafen.papertrell.components.homescreen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.utils.OnTouchAnimator;

/**
 * Header button of the home screens that opens the social layer (comments, likes) for the home
 * component. The owning screen sets its logo background and visibility.
 */
public class CustomMblurbButton extends ImageButton {

    /**
     * Read when the button is clicked, so a later initMblurbBtn call changes which instance the
     * next tap opens.
     */
    private String instanceId;

    public CustomMblurbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ties the button to a component instance; a tap opens the social home screen for it, titled
     * with the open book's name.
     */
    public void initMblurbBtn(String instanceId) {
        this.instanceId = instanceId;
        setOnTouchListener(new OnTouchAnimator());
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new MBComponent is built for every tap.
                new MBComponent(getContext(), CustomMblurbButton.this.instanceId,
                        PapyrusConst.CURRENT_BOOK_NAME).startMBHomeScreen();
            }
        });
    }
}
