/*
 * Holds one home-screen menu entry: its caption, images, colours, and the action and parameters
 * run when it is chosen. The constructors differ only in which fields they set. compareTo orders
 * entries by their order field so lists of them can be sorted.
 */
package net.dravafen.papertrell.components.homescreen;

import android.graphics.drawable.Drawable;

public class	 MenuList implements Comparable<MenuList> {
	public Drawable image;
	public String caption;
	public String overLay;
	public String captionBackground;
	public String textColor;
	public String action;
	public String actionParams;
	public String internalLink;
	public String xmlFile;
	public String bgImage;
	public int order;
	
	/**
	 * Leaves order at 0 and leaves the colour and overlay fields null.
	 */
	public MenuList(String image, String action, String caption, String actionParams,String internalLink,String xmlFile) {
		this.bgImage = image;
		this.action = action;
		this.caption = caption;
		this.actionParams = actionParams;
		this.internalLink = internalLink;
		this.xmlFile = xmlFile;

	}

	public MenuList(int order, String caption, String bgImage,String captionBackground,String textColor,String action, String actionParams,String internalLink,String xmlFile) {
		this.order = order;
		this.caption = caption;
		this.bgImage = bgImage;
		this.captionBackground = captionBackground;
		this.textColor = textColor;
		this.action = action;
		this.actionParams = actionParams;
		this.internalLink = internalLink;
		this.xmlFile = xmlFile;

	}


	public MenuList(int order, String caption, String bgImage,String captionBackground,String textColor,String action, String actionParams,String internalLink,String xmlFile,String overLay) {
		this.order = order;
		this.caption = caption;
		this.bgImage = bgImage;
		this.captionBackground = captionBackground;
		this.textColor = textColor;
		this.action = action;
		this.actionParams = actionParams;
		this.internalLink = internalLink;
		this.xmlFile = xmlFile;
		this.overLay = overLay;

	}




	
	/**
	 * Sorts ascending by order without subtracting, so extreme values cannot overflow; order 2
	 * compared with 5 returns -1, which places 2 first.
	 */
	@Override
	public int compareTo(MenuList another) {
		return	(another.order  > order) ? -1 : (another.order  == order) ? 0 : 1;
	}
	
}
