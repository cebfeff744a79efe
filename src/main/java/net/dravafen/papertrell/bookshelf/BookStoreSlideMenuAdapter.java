/*
 * Turns a list of slide menu entries into list rows, one text row per entry, and reuses any old
 * row that is already a PTextView. The one-argument notifyDataSetChanged can swap the list
 * reference at any time. getCount, getItem, getItemId and getView all read whichever list is held
 * at that moment.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.dravafen.papertrell.customviews.PTextView;

/**
 * List adapter of the slide menu. It keeps the list it is given (not a copy), so the menu can fill
 * or clear that list and only call notifyDataSetChanged. Each row is a PTextView with the item's
 * icon on its left.
 */
public class BookStoreSlideMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int layoutResId;
    private ArrayList<SlideMenuItem> arrMenuItems;

    public BookStoreSlideMenuAdapter(Context context, int layoutResId, ArrayList<SlideMenuItem> arrMenuItems) {
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.arrMenuItems = arrMenuItems;
    }

    /**
     * Switches to another list (logged in or logged out entries) and redraws.
     */
    public void notifyDataSetChanged(ArrayList<SlideMenuItem> arrMenuItems) {
        this.arrMenuItems = arrMenuItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows an empty menu. getItem and getItemId have no such check, so they
        // depend on being asked only for positions below this count.
        return arrMenuItems == null ? 0 : arrMenuItems.size();
    }

    @Override
    public SlideMenuItem getItem(int position) {
        return arrMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item itself, not from its position in the list.
        return arrMenuItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PTextView tvMenuItem;
        // This check also sends a null convertView to a fresh inflation. The layout's root must be
        // a PTextView, or the cast below fails.
        if (convertView instanceof PTextView) {
            tvMenuItem = (PTextView) convertView;
        } else {
            tvMenuItem = (PTextView) inflater.inflate(layoutResId, parent, false);
        }
        SlideMenuItem item = getItem(position);
        tvMenuItem.setText(item.getCaption());
        // Only the left drawable is set. Passing 0 for the other three clears any drawables a
        // reused row still had there.
        tvMenuItem.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        return tvMenuItem;
    }
}
