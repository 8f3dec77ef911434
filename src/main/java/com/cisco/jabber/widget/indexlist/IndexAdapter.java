/*
 * Adapts a sorted, filterable list of index items to a RecyclerView with one-letter section
 * headers. setItems sorts the incoming data and gives it to the inner filter. With an empty query
 * the filter inserts a header before each change of the sort key's first character. Otherwise it
 * keeps only items whose label, or a word in it, starts with the query. publishResults then swaps
 * in the display list. Header rows hold a Character and are view type 0, built here; data rows are
 * type 1, built by the subclass and bound with the filter's last constraint.
 */
package com.cisco.jabber.widget.indexlist;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.l4digital.fastscroll.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Index list adapter
 * 
 * @param <T> item type
 * @param <VH> view holder type
 */
public abstract class IndexAdapter<T, VH extends ItemViewHolder<T>> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable, FastScroller.SectionIndexer {

    /**
     * One instance for the adapter's life, so its source list and last constraint persist between
     * queries.
     */
    private final IndexFilter filter = new IndexFilter();

    /**
     * Header rows, whose value is a Character, mixed with data rows; replaced only by filter
     * results or cleared by setItems.
     */
    private List<IndexItem<?>> displayItems = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public Filter getFilter() {
        return filter;
    }

    public final Object getItem(int pos) {
        return displayItems.get(pos).value;
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so an id follows the row position rather than the item.
        return pos;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row whose value is a Character is a header (type 0); every other value is a data row
        // (type 1).
        return getItem(position) instanceof Character ? 0 : 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Data rows also get the constraint that the current list was filtered with, which stays
        // null until the first filtering run.
        if (getItemViewType(pos) == 0) {
            ((GroupTitleViewHolder) holder).bindTitle((Character) getItem(pos));
        } else {
            ((VH) holder).bind(getItemAt(pos), filter.constraint);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_add_favorite_group, parent, false);
            return new GroupTitleViewHolder(view);
        }
        // Any view type other than 0 is left to the subclass.
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @SuppressWarnings("unchecked")
    public T getItemAt(int pos) {
        // Yields null for header rows, so callers get only data values.
        return getItemViewType(pos) == 1 ? (T) getItem(pos) : null;
    }

    /**
     * Create item view holder
     * 
     * @param parent this view holder will be attached to.
     * @param viewType of this view
     * @return a new view holder
     */
    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public String getSectionText(int pos) {
        if (pos >= 0 && pos < getItemCount()) {
            // sortKey is never empty because IndexItem turns an empty key into "#", so charAt(0)
            // is safe; data rows report their group's letter.
            char ch = displayItems.get(pos).sortKey.charAt(0);
            return String.valueOf(ch);
        } else {
            // Positions outside the list give an empty section label instead of throwing.
            return "";
        }
    }

    /**
     * Set with a list of data. The data is sorted and then filtered with the current constraint.
     * 
     * @param data to show
     * @param listener notify result
     */
    public void setItems(List<IndexItem<T>> data, Filter.FilterListener listener) {
        // Null or empty input clears both lists at once, bypassing the filter; the listener is not
        // called.
        if (data == null || data.isEmpty()) {
            displayItems.clear();
            filter.sourceItems.clear();
            notifyDataSetChanged();
        } else {
            // Sorts the caller's list in place, using IndexItem.compareTo, so letter keys come
            // before '#' keys.
            Collections.sort(data);
            // ArrayList.equals compares elements with IndexItem's inherited identity equality. The
            // same item instances in the same sorted order count as unchanged, and then nothing is
            // re-filtered or reported.
            if (!data.equals(filter.sourceItems)) {
                // Copied so that later changes to the caller's list do not reach the filter's
                // source.
                filter.sourceItems = new ArrayList<>(data);
                // Re-applies the current query to the new data; the result arrives later, through
                // publishResults.
                filter.filter(filter.constraint, listener);
            }
        }
    }

    /**
     * Insert section headers into a sorted list of index items, a header is inserted wherever the first character
     * of the sort key changes.
     */
    private List<IndexItem<?>> insertSectionHeaders(List<IndexItem<T>> list) {
        List<IndexItem<?>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            char ch = list.get(i).sortKey.charAt(0);
            // Compares with the last row added, header or item, so each run of equal first
            // characters gets one header. For example, ALEX, ANNA, BOB, #1 becomes A, ALEX, ANNA,
            // B, BOB, #, #1.
            if (result.size() == 0 || result.get(result.size() - 1).sortKey.charAt(0) != ch) {
                // The header's value is the letter as a Character cast to T, which getItemViewType
                // uses to tell headers apart; its label is empty.
                result.add(new IndexItem<T>((T) (Character) ch, String.valueOf(ch)));
            }
            result.add(list.get(i));
        }
        return result;
    }

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread.
     */
    private class IndexFilter extends Filter {
        private List<IndexItem<T>> sourceItems = new ArrayList<>();
        /**
         * Recorded on each filtering run and handed to data holders when they are bound.
         */
        private CharSequence constraint;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<IndexItem<?>> results = null;
            this.constraint = constraint;
            if (TextUtils.isEmpty(constraint)) {
                // An empty query shows every item under headers; a non-empty query gives a flat
                // list with no headers.
                results = insertSectionHeaders(sourceItems);
            } else {
                List<IndexItem<?>> temp = new ArrayList<>();
                for (IndexItem<T> indexItem : sourceItems) {
                    // Both sides are upper-cased with the default locale, so matching ignores
                    // case.
                    String query = constraint.toString().toUpperCase(Locale.getDefault());
                    String labelUpper = indexItem.label.toUpperCase(Locale.getDefault());

                    // startsWith
                    boolean startsWithQuery = labelUpper.startsWith(query);
                    // For example, query "jo" matches the label "John Smith" by prefix.
                    if (startsWithQuery) {
                        temp.add(indexItem);
                        continue;
                    }

                    // any word of the label starts with the query
                    if (!TextUtils.isEmpty(labelUpper) && labelUpper.contains(" ")) {
                        // "(" is stripped before splitting on spaces. So "Ann Lee (Work)" gives
                        // the words ANN, LEE, WORK), and "wo" matches.
                        labelUpper = labelUpper.replace("(", "");
                        String[] slabelUpper = labelUpper.split(" ");
                        for (String label : slabelUpper) {
                            if (label.startsWith(query)) {
                                temp.add(indexItem);
                                // Stops at the first matching word, so an item is added at most
                                // once.
                                break;
                            }
                        }
                    }
                }
                results = temp;
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = results;
            filterResults.count = results.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // Filter calls the listener passed to filter() after this swap.
                displayItems = (List<IndexItem<?>>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
