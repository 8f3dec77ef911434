/*
 * Shows Teams bookmarks through the row factory and binder handed to TeamsRowAdapter
 * (BookmarkViewHolder's constructor and bind), and filters them by the name of a ChatFilterItem.
 * Filtering always starts from ConversationListManager's full conversation list, not from the rows
 * shown, so one filter after another never narrows an already narrowed list. The result replaces
 * the rows through setItems. Rows are found by JID for single-row redraws, and each row's
 * bookmark_icon reports taps to the NotificationListener.
 */
package com.cisco.jabber.im.teams;

import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.teams.event.TeamsBookmarkChangeEvent;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.im.teams.mode.TeamsBookmarkItem;
import com.cisco.jabber.jcf.impresenceservicesmodule.NotificationOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The Teams-mode chats (spaces and direct messages) as rows of BookmarkViewHolder. Its filter
 * keeps the chats of one TeamsChatFilterAdapter.ChatFilterItem, given by its name; the row's
 * notification icon reports a tap to the NotificationListener.
 */
public class TeamsChatListAdapter extends TeamsRowAdapter<BookmarkViewHolder, TeamsBookmarkItem>
        implements Filterable {

    /**
     * Told when the notification icon of a row is tapped.
     */
    public interface NotificationListener {
        void onNotificationClicked(TeamsBookmarkItem bookmarkItem);
    }

    private NotificationListener notificationListener;

    public TeamsChatListAdapter() {
        super(BookmarkViewHolder::new, BookmarkViewHolder::bind);
    }

    public void setNotificationListener(NotificationListener listener) {
        this.notificationListener = listener;
    }

    public void setItems(List<TeamsBookmarkItem> bookmarks) {
        replaceItems(bookmarks);
    }

    /**
     * The rows as shown, in order.
     */
    public List<TeamsBookmarkItem> getItems() {
        // Returns the adapter's own list, not a copy.
        return items;
    }

    public int indexOfJid(String jid) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, and TextUtils.equals also treats two nulls as equal; -1 is
            // returned when no row has the JID.
            if (TextUtils.equals(items.get(i).getJid(), jid)) {
                return i;
            }
        }
        return -1;
    }

    public void refreshItem(String jid) {
        int index = indexOfJid(jid);
        // A JID that is not shown is ignored.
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
    public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final TeamsBookmarkItem item = items.get(position);
        // Set on every bind, so the lambda captures this position's item. The listener field is
        // read at tap time, so a listener set later still hears taps.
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
            // valueOf is exact and case-sensitive, and a name that is not a constant keeps every
            // chat: "UNREAD" keeps the unread chats, while "unread" keeps all of them.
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
                // A chat counts only when it can notify and its option is anything but Off.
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
                // Runs on the main thread; the unchecked cast matches the list built in
                // performFiltering.
                setItems((List<TeamsBookmarkItem>) results.values);
            }
        };
    }
}
