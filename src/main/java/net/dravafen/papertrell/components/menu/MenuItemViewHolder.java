/*
 * Plain holder with three public view fields for one menu row: the icon, the caption and the frame
 * falternateColors. It has no logic of its own.
 */
package net.dravafen.papertrell.components.menu;

import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * Views of one menu row, kept in the row's tag so a recycled row is not searched again.
 */
public class MenuItemViewHolder {
	public ImageView ivIcon;
	public PTextView tvCaption;
	public FrameLayout falternateColors;
}
