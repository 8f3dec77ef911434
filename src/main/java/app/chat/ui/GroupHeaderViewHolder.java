/*
 * Binds the header row of a participant group: a localized title with an optional count, plus add
 * and edit buttons. The buttons appear only for the member group (type 102) when the caller allows
 * adding. GroupHeaderItem builds its title once, at construction, from its type and count.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;

/**
 * View holder for a participant group header.
 */
class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
    private ImageView addButton;
    private ImageView editButton;
    private TextView titleView;

    GroupHeaderViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.group_name);
        addButton = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.add_participants);
        editButton = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.edit_participants);
    }

    void bind(GroupHeaderItem data, boolean hasAdd, ChatRoomAccessType accessType, View.OnClickListener handler) {
        if (data == null) {
            return;
        }

        // Set title and the button states
        titleView.setText(data.title);

        // 102 is the member group
        if (hasAdd && data.type == 102) {

            // Both buttons share one handler, which has to tell them apart by the clicked view.
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(handler);
            editButton.setOnClickListener(handler);

            // Edit needs at least one member and a room that is not OpenRoom. For example, a
            // member count of 0 hides it even when adding is allowed.
            if (data.getCount() != 0 && accessType != ChatRoomAccessType.OpenRoom) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
        } else {
            addButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Helper class to handle group headers in our recycler view adapters.
     */
    public static class GroupHeaderItem implements TypedItem {

        private String title;
        /**
         * Group type: 100 admins, 101 moderators, 102 members.
         */
        private int type;
        private int count;

        GroupHeaderItem(int type, int count) {
            this.type = type;
            this.count = count;

            // resolveTitle reads the count field, so count must be assigned before this call.
            resolveTitle(type);
        }

        // 100: admins, 101: moderators, 102: members
        private void resolveTitle(int type) {
            if (100 == type) {
                title = JabberApplication.getApplication().getString(R.string.pchat_admin_group_title_text);
            } else if (101 == type) {
                title = JabberApplication.getApplication().getString(R.string.pchat_moderator_group_title_text);
            } else if (102 == type) {
                title = JabberApplication.getApplication().getString(R.string.pchat_member_group_title_text);
            }

            // For type 101 with count 3, the title becomes the moderator title followed by " (3)".
            // A count of 0 adds no suffix, and types other than 100–102 get no title assigned.
            if (count > 0) {
                title += " (" + count + ")";
            }
        }

        public int getCount() {
            return count;
        }

        @Override
        public int getType() {
            // Type 2 marks group header rows in the list.
            return 2;
        }
    }
}
