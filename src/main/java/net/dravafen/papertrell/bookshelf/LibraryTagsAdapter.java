/*
 * Binds each tag string of the backing list to a reused or newly inflated row; the base
 * ArrayAdapter holds the list and supplies the count and the item at each position.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * List of tag names for the tag filter of the library and all-titles screens. Each row is the
 * given layout with the tag name in tvTagName.
 */
public class LibraryTagsAdapter extends ArrayAdapter<String> {

    private final LayoutInflater inflater;
    private final int resource;

    public LibraryTagsAdapter(Context context, int resource, ArrayList<String> tags) {
        super(context, resource, tags);
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The typeface is set only when a row is first inflated, because a recycled
            // convertView already carries it; after that only the text changes per position.
            row = inflater.inflate(resource, parent, false);
            ((PTextView) row.findViewById(R.id.tvTagName)).setTypeFace(5);
        }
        ((PTextView) row.findViewById(R.id.tvTagName)).setText(getItem(position));
        return row;
    }
}
