/*
 * Fills rows with a category name and an optional arrow button. The row itself never gets a click
 * listener, so the list's own item click still picks the category. The arrow's listener reports
 * the category id and name with FetchType.NEXT. The listener field is read only when the arrow is
 * tapped, so setFetchNextCategoryListener may be called after rows already exist.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.CategoryData;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.interfaces.FetchNextCategory;
import net.dravafen.papertrell.papertrellbookshelf.R;

/**
 * List of store categories for the category filter of the all-titles screen. A tap on a row is
 * handled by the list (it picks the category); a category with sub-categories also shows an
 * arrow, and a tap on the arrow asks the FetchNextCategory listener for the next level.
 */
public class CategoriesAdapter extends ArrayAdapter<CategoryData> {

    private final LayoutInflater inflater;
    private final int resource;
    private FetchNextCategory fetchNextCategory;

    public CategoriesAdapter(Context context, int resource, ArrayList<CategoryData> categories) {
        super(context, resource, categories);
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    public void setFetchNextCategoryListener(FetchNextCategory fetchNextCategory) {
        this.fetchNextCategory = fetchNextCategory;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The typeface is set only when a row is first inflated. A reused row keeps it, so binding
        // does not set it again.
        if (row == null) {
            row = inflater.inflate(resource, parent, false);
            ((PTextView) row.findViewById(R.id.tvCategoryName)).setTypeFace(5);
        }
        final CategoryData category = getItem(position);
        PTextView tvCategoryName = (PTextView) row.findViewById(R.id.tvCategoryName);
        ImageView ivNextCategory = (ImageView) row.findViewById(R.id.ivNextCategory);

        tvCategoryName.setText(category.getCategoryName());

        // Each bind sets both the arrow's visibility and its listener, because a reused row may
        // still carry the arrow and listener of an earlier category.
        if (hasChildren(category)) {
            ivNextCategory.setVisibility(View.VISIBLE);
            ivNextCategory.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            ivNextCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fetchNextCategory != null) {
                        fetchNextCategory.onCategorySelected(category.getCategoryId(),
                                category.getCategoryName(), PapyrusConst.FetchType.NEXT);
                    }
                }
            });
        } else {
            // INVISIBLE, not GONE, keeps the arrow's space in the row, so names line up whether or
            // not a row has an arrow.
            ivNextCategory.setVisibility(View.INVISIBLE);
            ivNextCategory.setOnClickListener(null);
            // setOnClickListener also makes the view clickable, even with null. That is why
            // clickability is switched off after the listener is cleared, not before.
            ivNextCategory.setClickable(false);
        }
        return row;
    }

    /**
     * The child count comes as text from the server; only a positive number counts.
     */
    private static boolean hasChildren(CategoryData category) {
        String childCount = category.getChildCount();
        // The regex runs before parseInt so text that is not a number is rejected instead of
        // parsed. For example, "3" gives true, while "0", "-1" and "abc" give false.
        return childCount != null && childCount.matches("[0-9]+") && Integer.parseInt(childCount) > 0;
    }
}
