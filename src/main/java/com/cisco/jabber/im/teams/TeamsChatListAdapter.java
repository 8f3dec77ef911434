package com.cisco.jabber.im.teams;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.teams.event.TeamsBookmarkChangeEvent;
import com.cisco.jabber.im.teams.mode.ContactChangeListener;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption;

import java.util.ArrayList;
import java.util.List;

import app.selection.SingleSelectAdapter;

/**
 * The Teams-mode chats (spaces and direct messages) as rows of BookmarkViewHolder. Its filter
 * keeps the chats of one TeamsChatFilterAdapter.ChatFilterItem, given by its name; the row's
 * notification icon reports a tap to the NotificationListener.
 */
public class TeamsChatListAdapter extends SingleSelectAdapter<BookmarkViewHolder, TeamsBookmarkItem>
        implements Filterable, ContactChangeListener {

    /**
     * Told when the notification icon of a row is tapped.
     */
    public interface NotificationListener {
        void onNotificationClicked(TeamsBookmarkItem bookmarkItem);
    }

    private final List<TeamsBookmarkItem> items = new ArrayList<>();
    private NotificationListener notificationListener;

    public void setNotificationListener(NotificationListener listener) {
        this.notificationListener = listener;
    }

    public void setItems(List<TeamsBookmarkItem> bookmarks) {
        items.clear();
        if (bookmarks != null) {
            items.addAll(bookmarks);
        }
        notifyDataSetChanged();
    }

    /**
     * The rows as shown, in order.
     */
    public List<TeamsBookmarkItem> getItems() {
        return items;
    }

    @Override
    public TeamsBookmarkItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOfJid(String jid) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getJid(), jid)) {
                return i;
            }
        }
        return -1;
    }

    public void refreshItem(String jid) {
        int index = indexOfJid(jid);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * A change of a bookmark's row; the type names what changed, the row is redrawn either way.
     */
    public void onBookmarkChanged(String jid, TeamsBookmarkChangeEvent.Type type) {
        refreshItem(jid);
    }

    @Override
    public void onUriChanged(String uri) {
        notifyDataSetChanged();
    }

    @Override
    public void onContactUpdated(Contact contact) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.teams_bookmark_list_item, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final TeamsBookmarkItem item = items.get(position);
        holder.bind(item);
        holder.itemView.findViewById(R.id.bookmark_icon).setOnClickListener(v -> {
            if (notificationListener != null) {
                notificationListener.onNotificationClicked(item);
            }
        });
    }

    /**
     * Whether the chat belongs to the filter named filterName.
     */
    private static boolean matches(TeamsBookmarkItem item, String filterName) {
        TeamsChatFilterAdapter.ChatFilterItem filter;
        try {
            filter = TeamsChatFilterAdapter.ChatFilterItem.valueOf(filterName);
        } catch (IllegalArgumentException e) {
            return true;
        }
        switch (filter) {
            case UNREAD:
                return !item.isRead();
            case FAVORITES:
                return item.getFavorite();
            case DIRECT_MESSAGES:
                return item.isP2PChat();
            case SPACES:
                return !item.isP2PChat();
            case NOTIFICATION:
                return item.getNotifiable() && item.getNotificationOption() != NotificationOption.Off;
            default:
                return true;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<TeamsBookmarkItem> matched = new ArrayList<>();
                String filterName = constraint == null ? "" : constraint.toString();
                for (TeamsBookmarkItem item : ConversationListManager.getInstance().getConversations()) {
                    if (matches(item, filterName)) {
                        matched.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                setItems((List<TeamsBookmarkItem>) results.values);
            }
        };
    }
}
