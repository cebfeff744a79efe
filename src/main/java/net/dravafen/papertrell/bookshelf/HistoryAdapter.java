/*
 * Backs an autocomplete list of past search strings. The full history list is kept as given, and a
 * separate filtered list is what the adapter actually shows and counts. Typing runs the Filter,
 * which picks case-insensitive prefix matches, or the first five distinct entries when the text is
 * empty; publishResults copies these into the filtered list and refreshes the view. With
 * showLatestFive, the filtered list is filled with the first five entries at construction and
 * again on update(true), without going through the filter.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.Utils;

public class HistoryAdapter extends BaseAdapter implements Filterable {

    // Container Context
    Context mContext;

    // Data source list
    ArrayList<String> arrayList;

    // Flag to restrict list to last 5
    boolean showLastFive = false;

    // FilteredArrayList with all searched keyword starts with 'constraint'
    ArrayList<String> arrayListFilter = new ArrayList<String>();

    // Custom Filter implementation for custom suggestions we provide.
    Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Utils.Logv("FilterResults", "" + constraint);
            if (arrayList != null) {
                ArrayList<String> resultList = new ArrayList<String>();
                FilterResults filterResults = new FilterResults();

                // Non-empty text keeps each entry that starts with it, ignoring case, and drops
                // only exact duplicates. For example, history Dune, dune, Dune, Emma with text du
                // gives Dune, dune.
                if (constraint != null && constraint.toString().length() > 0) {
                    for (String history : arrayList) {

                        if (history.toLowerCase().startsWith(
                                constraint.toString().toLowerCase())) {
                            if (!resultList.contains(history)) {
                                resultList.add(history);
                            }

                        }

                    }
                } else {
                    // Empty or null text keeps the first five distinct entries in list order,
                    // which is why the loop stops once five are collected.
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (resultList.size() < 5) {
                            if (!resultList.contains(arrayList.get(i))) {
                                resultList.add(arrayList.get(i));
                            }
                        } else {
                            break;
                        }
                    }
                }

                // Assign the data to the FilterResults
                filterResults.values = resultList;
                filterResults.count = resultList.size();
                return filterResults;
            } else {
                // With no history list, the results are empty with a count of 0, so publishResults
                // clears the shown list.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Update data source with the result.

            arrayListFilter.clear();
            // The Filter delivers results here on the UI thread, so this is the only place the
            // shown list changes. It is cleared, refilled with distinct values, and then
            // notifyDataSetChanged lets the list redraw.
            if (results != null && results.count > 0) {

                for (Object address : (List<?>) results.values) {

                    if (!arrayListFilter.contains((String) address)) {
                        arrayListFilter.add((String) address);
                    }
                }

            }
            notifyDataSetChanged();
        }
    };

    public HistoryAdapter(Context context, ArrayList<String> arrayList,
                          boolean showLatestFive) {
        this.mContext = context;
        this.arrayList = arrayList;

        // Show latest five of user history
        this.showLastFive = showLatestFive;
        if (showLatestFive) {
            addFilterData();
        }

    }

    // Set the latest first five
    private void addFilterData() {
        if (arrayListFilter.size() > 0) {
            arrayListFilter.clear();
        }
        // Applies the same first-five rule as the filter's empty-text case, directly to the shown
        // list.
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayListFilter.size() < 5) {
                if (!arrayListFilter.contains(arrayList.get(i))) {
                    arrayListFilter.add(arrayList.get(i));
                }
            } else {
                break;
            }
        }
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View view = v;
        // Reuses the recycled row when one is given and inflates a new one otherwise; pos indexes
        // the filtered list, not the full history.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.autocomplete_adapter, parent,
                    false);
        }

        ((TextView) view.findViewById(R.id.tvsuggestion)).setText(arrayListFilter.get(pos));
        return view;
    }

    // Support method to reset the filtered data
    public void update(boolean isShowLastFive) {
        // update(false) only redraws the current filtered list, while update(true) first resets it
        // to the first five entries.
        if (isShowLastFive) {
            addFilterData();
        }
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return arrayListFilter.size();
    }

    /**
     * Returns the history string shown at the given position of the filtered list.
     */
    @Override
    public Object getItem(int position) {
        return arrayListFilter.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different string after each filtering.
        return position;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

}
