/*
 * Taps reach toggleMenu only after initMenu installs the click listener, and toggleMenu also
 * returns early while no pane is set. The light box is created once and added to the container
 * given on the first call. Later calls reuse it and hand the pane, container, light box, sign-in
 * state and listener to the slide menu again.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The menu button of a store screen's header. initMenu joins it to the screen's sliding pane and
 * slide menu: it lays a dimming light box over the screen content (a tap on it closes the pane)
 * and a tap on the button opens or closes the pane.
 */
public class SlideMenuButton extends ImageView {

    private CustomSlidingPanel mSlidingLayout;
    private BookStoreSlideMenu slideMenu;
    private FrameLayout lightBox;

    public SlideMenuButton(Context context) {
        super(context);
    }

    public SlideMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initMenu(CustomSlidingPanel slidingLayout, BookStoreSlideMenu slideMenu, RelativeLayout rlContainer,
                         boolean isSignedIn, BookStoreSlideMenu.SlideViewListener slideViewListener) {
        this.mSlidingLayout = slidingLayout;
        this.slideMenu = slideMenu;

        // This guard keeps repeated initMenu calls from stacking several light boxes in the
        // container.
        if (lightBox == null) {
            lightBox = new FrameLayout(getContext());
            // Black at alpha 0x66 of 0xFF, about 40%. The box starts hidden and not clickable, so
            // it neither dims the screen nor blocks touches until it is shown.
            lightBox.setBackgroundColor(Color.parseColor("#66000000"));
            lightBox.setVisibility(View.INVISIBLE);
            lightBox.setClickable(false);
            rlContainer.addView(lightBox, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        slideMenu.setContainerLayout(slidingLayout, rlContainer, lightBox, isSignedIn, slideViewListener);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
    }

    private void toggleMenu() {
        if (mSlidingLayout == null) {
            return;
        }
        if (mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        } else {
            // the entries depend on the login state, which may have changed since the last open
            slideMenu.setAdapter();
            mSlidingLayout.openPane();
        }
    }
}
