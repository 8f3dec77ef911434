/*
 * Keeps its own sorted copy of the bookmark items and feeds it to a RecyclerView through the
 * SelectableAdapter base, which also holds the checked item and the selection helper. setItems
 * replaces and re-sorts the whole list, while moveItemToSortedPosition and notifyItemChangedByJid
 * update one row found by JID. Those two match the ContactJid and ChatJid events that
 * ChatBookmarkItem posts. Rows are bound from the item's live bookmark state on every bind, so a
 * rebind shows current values.
 */
package app.chat.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.choice.SelectionModeHelper;

import java.util.ArrayList;
import java.util.List;

import app.chatroom.AvatarColors;
import app.chatroom.ChatBookmarkItem;
import app.selection.CheckBoxViewHolder;

/**
 * The bookmarked rooms, newest last message first. A room's row shows its initial, name and last
 * message, bold while unread, with the mute and lock marks. The checked item is the room open in
 * the other pane.
 */
public class ChatListAdapter extends SelectableAdapter<ChatListAdapter.RoomViewHolder, ChatBookmarkItem> {

    /**
     * The only list behind the rows; every position passed to a notify call indexes into it, so it
     * must change only together with a matching notify.
     */
    private final List<ChatBookmarkItem> items = new ArrayList<>();

    static class RoomViewHolder extends CheckBoxViewHolder {
        final TextView avatarLabel;
        final TextView nameView;
        final TextView messageView;
        final ImageView muteIcon;
        final ImageView lockIcon;

        RoomViewHolder(View itemView) {
            super(itemView);
            avatarLabel = itemView.findViewById(R.id.pchat_avatar_label);
            nameView = itemView.findViewById(R.id.pchat_room_name);
            messageView = itemView.findViewById(R.id.pchat_last_message);
            muteIcon = itemView.findViewById(R.id.pchat_mute_icon);
            lockIcon = itemView.findViewById(R.id.pchat_lock_icon);
        }
    }

    /**
     * Newest last message first; rooms without messages keep their order at the end.
     */
    private static int compare(ChatBookmarkItem a, ChatBookmarkItem b) {
        // The arguments are swapped so that larger timestamps come first; List.sort is stable, so
        // equal times keep their previous relative order.
        return Long.compare(b.getLastMessageTime(), a.getLastMessageTime());
    }

    /**
     * A null list empties the adapter. The list, not its items, is copied, so later changes to the
     * caller's list don't reach the rows.
     */
    public void setItems(List<ChatBookmarkItem> bookmarks) {
        items.clear();
        if (bookmarks != null) {
            items.addAll(bookmarks);
        }
        items.sort(ChatListAdapter::compare);
        notifyDataSetChanged();
    }

    /**
     * Linear scan in which TextUtils.equals treats two nulls as equal. If JIDs repeat, the first
     * match wins; -1 means the JID is absent.
     */
    private int indexOfJid(String jid) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getJid(), jid)) {
                return i;
            }
        }
        return -1;
    }

    public void notifyItemChangedByJid(String jid) {
        int index = indexOfJid(jid);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * Moves the room's row to where its last message time now sorts it.
     */
    public void moveItemToSortedPosition(String jid) {
        int from = indexOfJid(jid);
        if (from < 0) {
            return;
        }
        ChatBookmarkItem item = items.remove(from);
        // Finds the first position whose item sorts strictly after the moved one, so the item
        // lands after rooms with an equal time. Example: times 50, 30, 10, with the 10 changing to
        // 40. After the removal the list is [50, 30]; 50 passes, 30 stops the loop, so to is 1 and
        // the list becomes 50, 40, 30, moved from 2 to 1.
        int to = 0;
        while (to < items.size() && compare(items.get(to), item) <= 0) {
            to++;
        }
        items.add(to, item);
        if (from != to) {
            notifyItemMoved(from, to);
        }
        // The row is rebound even when it didn't move, so it shows the item's current state.
        notifyItemChanged(to);
    }

    public void setCheckedItem(ChatBookmarkItem item) {
        setSingleSelectedItem(item);
    }

    public ChatBookmarkItem getCheckedItem() {
        return getSingleSelectedItem();
    }

    public SelectionModeHelper getSelectionModeHelper() {
        return getSelectionHelper();
    }

    public void setSelectionModeHelper(SelectionModeHelper helper) {
        setSelectionHelper(helper);
    }

    @Override
    protected ChatBookmarkItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pchat_bookmark, parent, false);
        return new RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoomViewHolder holder, int position) {
        // The base adapter's binding runs before the room's own fields are set.
        super.onBindViewHolder(holder, position);
        ChatBookmarkItem item = items.get(position);
        String name = item.getName();
        holder.avatarLabel.setText(AvatarColors.initialOf(name));
        // A null name gives colorFor an empty string, so nameless rooms share one color.
        holder.avatarLabel.setTextColor(AvatarColors.colorFor(name == null ? "" : name));
        holder.nameView.setText(name);
        // Both typefaces and every visibility are set on each bind because holders are recycled; a
        // branch left unset would keep the previous room's look.
        holder.nameView.setTypeface(null, item.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.messageView.setText(item.getLastMessageText());
        // getLastMessageText returns an empty string before the first message, which hides the
        // line.
        holder.messageView.setVisibility(TextUtils.isEmpty(item.getLastMessageText()) ? View.GONE : View.VISIBLE);
        holder.muteIcon.setVisibility(item.isMuted() ? View.VISIBLE : View.GONE);
        holder.lockIcon.setVisibility(item.isPasswordProtected() || item.isJoinBlocked() ? View.VISIBLE : View.GONE);
    }
}
