/*
 * Only the constructor sets the three fields and the getters only read them, so an item's id,
 * caption and icon never change after creation.
 */
package net.dravafen.papertrell.bookshelf;

/**
 * One entry of the slide menu: the id the click handler switches on, the caption and the icon.
 */
public class SlideMenuItem {

    private int id;
    private String caption;
    private int iconRes;

    public SlideMenuItem(int id, String caption, int iconRes) {
        this.id = id;
        this.caption = caption;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public int getIconRes() {
        return iconRes;
    }
}
