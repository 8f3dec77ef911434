/*
 * Shows directory group search results from DirectorySearchDelegate in a RecyclerView. The items
 * list mixes three kinds of rows: an Integer string resource id used as a header,
 * DirectoryGroupInfo rows, and a trailing SearchItemStateView.State row. The row's class picks its
 * view type, and each view type is itself a layout id that is inflated directly in
 * onCreateViewHolder. A search runs through onStart, which clears the list, then onResults, which
 * replaces it, then onStopped, which may append a fuzzy row.
 */
package com.cisco.jabber.contact.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.search.SearchItemStateView;
import com.cisco.jabber.im.teams.TitleViewHolder;
import com.cisco.jabber.jcf.contactservicemodule.DirectoryGroupInfo;
import com.cisco.jabber.service.contact.delegate.DirectorySearchDelegate;
import com.cisco.jabber.utils.JabberUtils;

import java.util.ArrayList;
import java.util.List;

class DirectoryAdapter extends RecyclerView.Adapter implements DirectorySearchDelegate.SearchListener
{
    private final Context context;
    /**
     * Positions here are adapter positions, so the header occupies index 0 whenever results exist.
     */
    private final List<Object> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    public DirectoryAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Only DirectoryViewHolder calls this, so header and state rows never report clicks.
     */
    private void dispatchItemClick(View view, int position, long id) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, position, id);
        }
    }

    @Override
    public void onStopped(boolean fuzzy)
    {
        // Appends the fuzzy marker after whatever is already listed. With a header and three
        // groups there are 4 rows, and the marker is inserted at index 4.
        if (fuzzy) {
            items.add(SearchItemStateView.State.FUZZY);
            notifyItemInserted(items.size() - 1);
        }
    }

    @Override
    public void onResults(List<DirectoryGroupInfo> results)
    {
        items.clear();
        // The header is added only when there are results, so an empty or null result list leaves
        // the adapter empty. Three groups give [header, g1, g2, g3].
        if (!JabberUtils.isListEmpty(results)) {
            items.add(R.string.ad_list_header);
            items.addAll(results);
        }
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        Object item = getItem(position);
        // Checked by class: Integer is the header, DirectoryGroupInfo is a group, and anything
        // else is treated as a state row.
        if (item instanceof Integer) {
            return R.layout.list_item_header;
        }

        if (item instanceof DirectoryGroupInfo) {
            return R.layout.list_item_ad;
        } else {
            return R.layout.search_item_state;
        }
    }

    public void clear()
    {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Object item = getItem(position);
        // The holder's view type was derived from the row's class by getItemViewType, so each cast
        // below matches the row.
        switch (holder.getItemViewType())
        {
            case R.layout.list_item_ad:
            {
                ((DirectoryViewHolder)holder).nameView.setText(((DirectoryGroupInfo) item).getGroupName());
                break;
            }

            case R.layout.list_item_header:
            {
                TitleViewHolder viewHolder = (TitleViewHolder)holder;
                viewHolder.setTitle(holder.itemView.getResources().getString(
                        (Integer)getItem(position)));
                break;
            }

            case R.layout.search_item_state:
            {
                SearchItemStateView view = (SearchItemStateView) holder.itemView;
                view.setState((SearchItemStateView.State) getItem(position));
                break;
            }

            default:
                throw new IllegalArgumentException("unknown viewType = " + holder.getItemViewType());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The view type is a layout id, so it can be inflated before the holder class is chosen.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        switch (viewType)
        {
            case R.layout.list_item_ad:
                return new DirectoryViewHolder(itemView);

            case R.layout.list_item_header:
                return new TitleViewHolder(itemView);

            case R.layout.search_item_state:
                return new StateViewHolder(itemView);

            default:
                throw new IllegalArgumentException("unknown viewType = " + viewType);
        }
    }

    @Override
    public void onStart()
    {
        // A new search empties the list so old results don't linger until onResults arrives.
        clear();
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position, long id);
    }

    public class StateViewHolder extends RecyclerView.ViewHolder
    {
        public StateViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class DirectoryViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView nameView;

        public DirectoryViewHolder(View itemView)
        {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position passed includes the header row, so a listener resolves it with
                    // getItem rather than indexing the results list.
                    dispatchItemClick(v, getPosition(), getItemId());
                }
            });
        }
    }
}
