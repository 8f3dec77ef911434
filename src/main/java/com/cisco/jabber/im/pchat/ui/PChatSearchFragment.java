/*
 * Filters persistent chat rooms by name as the user types and shows the matches under a header
 * row. The hosting search view calls onQueryChanged. A non-empty query runs the adapter's Filter,
 * which builds the match list on a worker thread and publishes it back on the main thread, while
 * an empty query hides the list. The adapter keeps one flat list whose first entry is a header
 * string followed by rooms, and uses layout ids as view types. The keyboard is shown half a second
 * after the view is created.
 */
package com.cisco.jabber.im.pchat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatroom.ChatRoomViewModel;
import app.chatroom.PersistentChatManager;
import app.compat.AccessibilityUtils;
import app.compat.KeyboardUtils;
import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.buddylist.EmptyRecycleView;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.system.widgets.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PChatSearchFragment extends BaseFragment implements SearchView.TextChangeListener {

    public EmptyRecycleView resultList;
    SearchResultsAdapter adapter;

    @Override
    public void onQueryChanged(CharSequence query) {
        // Null and empty queries hide the list instead of showing all rooms. Filtering finishes
        // asynchronously, so the scroll to the top applies to whatever the list holds at that
        // moment.
        if (query != null && !query.toString().isEmpty()) {
            resultList.setVisibility(View.VISIBLE);
            adapter.getFilter().filter(query);
            resultList.scrollToPosition(0);
        } else {
            resultList.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pchat_room_search,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultList = ViewUtils.requireViewByIdOrThrow(view, R.id.room_result_list);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        adapter = new SearchResultsAdapter();
        resultList.setAdapter(adapter);
        // When nothing matches, buildItems adds no header, so the adapter has zero items.
        resultList.setEmptyView(view.findViewById(R.id.no_search_results));
        // Starts hidden even though the adapter already holds every room, so nothing shows until
        // the user types.
        resultList.setVisibility(View.GONE);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getActivity());
            }
        },500);
    }

    /**
     * Holder for the header row; its title text is set in onBindViewHolder.
     */
    static class SearchHeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        SearchHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
        }
    }
    /**
     * Holds an untyped list that mixes one header string with rooms. Position 0 is treated as the
     * header whenever the list is non-empty.
     */
    static class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        /**
         * Either empty, or a header string at index 0 followed by ChatRoomViewModel entries.
         * setItems replaces it as a whole.
         */
        private List<?> items;
        private RecyclerView.AdapterDataObserver dataObserver;

        /**
         * Starts with every room, so results exist before the first query arrives.
         */
        public SearchResultsAdapter() {
            items = buildItems(PersistentChatManager.getInstance().getRooms());
        }

        // Prepends a header entry when there is at least one room.
        private List<Object> buildItems(List<ChatRoomViewModel> rooms) {
            // Example: rooms [A, B] give [header, A, B], size 3. Null or empty input gives [], so
            // the header never appears alone.
            List<Object> result = new ArrayList<>();
            if (rooms == null || rooms.isEmpty()) {
                return result;
            }
            // Uses the application context because the adapter holds no other context, and this
            // method also runs inside performFiltering.
            Context context = JabberApplication.getApplication();
            result.add(context.getString(R.string.search_result));
            result.addAll(rooms);
            return result;
        }

        /**
         * Case-insensitive substring match in the default locale, always against the manager's
         * current rooms rather than the last results. Example: the query "Dev" matches both
         * "dev-ops" and "Mobile DEV".
         */
        private List<ChatRoomViewModel> filterRooms(CharSequence query) {
            List<ChatRoomViewModel> allRooms= PersistentChatManager.getInstance().getRooms();
            List<ChatRoomViewModel> filteredRooms = new ArrayList<>();
            for (ChatRoomViewModel chatRoomViewModel:allRooms) {
                if (chatRoomViewModel.getName().toLowerCase(Locale.getDefault()).contains(query.toString().toLowerCase(Locale.getDefault()))) {
                    filteredRooms.add(chatRoomViewModel);
                }
            }
            return filteredRooms;
        }


        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the Filter's worker thread and only builds a new list, so the
                    // adapter's items stay untouched until publishResults runs on the main thread.
                    final FilterResults oReturn = new FilterResults();
                    List<ChatRoomViewModel> filteredRooms = filterRooms(constraint);
                    List<Object> items = buildItems(filteredRooms);
                    oReturn.values = items;
                    oReturn.count = items.size();
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Swaps in the new list and rebinds everything; the data observer then
                    // announces the new count.
                    setItems((List<?>) results.values);
                }
            };
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Layout ids double as view types, so onCreateViewHolder can inflate the type
            // directly. Position 0 is the header and every other position is a room.
            if (position == 0) {
                return R.layout.search_item_group;
            }
            return R.layout.item_pchat_info;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.announceItemCount(recyclerView, getItemCount());
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
            // The header text is set from the resource rather than read from items, which holds
            // the same string.
            if (getItemViewType(position) == R.layout.search_item_group) {
                ((SearchHeaderViewHolder) baseHolder).titleView.setText(R.string.search_result);
            } else if (getItemViewType(position) == R.layout.item_pchat_info) {
                ((RoomViewHolder) baseHolder).bind((ChatRoomViewModel) items.get(position), null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is a layout id from getItemViewType, so it is inflated as is.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(viewType, parent, false);
            if (viewType == R.layout.search_item_group) {
                return new SearchHeaderViewHolder(v);
            }
            return new RoomViewHolder(v);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (dataObserver != null) {
                unregisterAdapterDataObserver(dataObserver);
            }
        }

        public void setItems(List<?> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
