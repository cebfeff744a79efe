/*
 * Holds the views of one menu or grid cell so an adapter finds them once and reaches them later
 * through getters. The fields are set only by the constructors and are never replaced.
 */
package net.dravafen.papertrell.baselibrary;

import android.widget.ImageView;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * View holder for a menu or grid cell: the main image, an optional second image (an overlay drawn
 * over the main one) and the caption. Built with two arguments, the second image is null.
 */
public class HolderItemViews {

	private ImageView ivOne;
	private ImageView ivTwo;
	private PTextView tvCaption;

	public HolderItemViews(ImageView ivOne, PTextView tvCaption) {
		this(ivOne, null, tvCaption);
	}

	public HolderItemViews(ImageView ivOne, ImageView ivTwo, PTextView tvCaption) {
		this.ivOne = ivOne;
		this.ivTwo = ivTwo;
		this.tvCaption = tvCaption;
	}

	public ImageView getIvOne() {
		return ivOne;
	}

	/**
	 * Null for a cell built with the two-argument constructor, so callers test it before drawing
	 * an overlay.
	 */
	public ImageView getIvTwo() {
		return ivTwo;
	}

	public PTextView gettvCaption() {
		return tvCaption;
	}
}
