/*
 * Plain holder for one social control's type, two drawable resource ids and its ImageView. All
 * fields are public and can be changed after construction.
 */
package net.dravafen.papertrell.sociallayer;

import android.widget.ImageView;

/**
 * One social control (0 = like, 1 = love, 2 = comment): its normal icon, the icon shown when the
 * current user has done that action, and the ImageView holding it.
 */
public class MBControlData {

    public int controlType;
    public int iconDrawable;
    public int iconUserActiveDrawable;
    public ImageView ivHolder;

    /**
     * Passes a null holder to the four-argument constructor, so a control can be described before
     * its view exists.
     */
    public MBControlData(int controlType, int iconDrawable, int iconUserActiveDrawable) {
        this(controlType, iconDrawable, iconUserActiveDrawable, null);
    }

    public MBControlData(int controlType, int iconDrawable, int iconUserActiveDrawable, ImageView ivHolder) {
        this.controlType = controlType;
        this.iconDrawable = iconDrawable;
        this.iconUserActiveDrawable = iconUserActiveDrawable;
        this.ivHolder = ivHolder;
    }
}
