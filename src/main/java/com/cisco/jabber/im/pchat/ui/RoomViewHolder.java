/*
 * Binds one persistent chat room into a list row: an initial-letter avatar, the name, an optional
 * subject, a join button and a lock icon. shouldShowRestrictedIcon decides whether the row shows
 * the join button or the lock icon, never both. Tapping join passes the room URI and the row view
 * to GroupChatOpener.
 */
package com.cisco.jabber.im.pchat.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.chatroom.ChatRoomViewModel;
import app.chatroom.GroupChatOpener;
import app.chatroom.PersistentChatManager;
import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ResourceUtils;
import com.cisco.jabber.widget.indexlist.ItemViewHolder;

class RoomViewHolder extends ItemViewHolder<ChatRoomViewModel> {

    private TextView avatarLabel;
    private TextView nameView;
    private TextView subjectView;
    private Button joinButton;
    private ImageView lockIcon;

    public RoomViewHolder(View itemView) {
        super(itemView);
        avatarLabel = ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_bookmark_avatar_label);
        nameView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_name);
        subjectView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_subject);
        joinButton = ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_join);
        lockIcon = ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_locked);
    }

    private void onJoinClick(ChatRoomViewModel chatRoomViewModel, View view) {
        new GroupChatOpener().openGroupChat(chatRoomViewModel.getUri(), itemView);
    }

    /**
     * Decides whether to show the lock icon. Only members-only rooms can be locked. Such a room
     * still gets a join button when supportsPersistentChat is true and admins may join, or when
     * admins may join and the user is the owner. Example: members-only, support off, canAdminJoin
     * true, owner gives false, so join shows; with owner false it gives true, so the lock shows.
     */
    private boolean shouldShowRestrictedIcon(ChatRoomViewModel chatRoomViewModel) {
        ChatRoomAccessType roomType = chatRoomViewModel.getAccessType();
        boolean pcapEnable = PersistentChatManager.getInstance().supportsPersistentChat();
        boolean isRestricted = roomType.equals(ChatRoomAccessType.MembersOnlyRoom);
        boolean canAdminJoin = chatRoomViewModel.getCanAdminJoin();

        Logger.debug(Logger.LoggerModule.PERSISTENT_CHAT, RoomViewHolder.class,"shouldShowRestrictedIcon", "isRestricted: " + isRestricted + " pcap: " + pcapEnable + " canAdminJoin: " + canAdminJoin + " roomType: " + roomType );

        if (!isRestricted) {
            return false;
        }

        if (pcapEnable && (canAdminJoin || roomType.equals(ChatRoomAccessType.OpenRoom))) {
            return false;
        }

        if (canAdminJoin && chatRoomViewModel.isOwner()) {
            return false;
        }

        return true;
    }

    @Override
    protected void bind(ChatRoomViewModel room, @Nullable CharSequence query) {
        avatarLabel.setText(room.getInitial());
        avatarLabel.setTextColor(room.getColor());
        nameView.setText(room.getName());
        subjectView.setText(room.getSubject());
        ViewUtils.setVisibleOrGone(subjectView, !TextUtils.isEmpty(room.getSubject()));
        // A joined room keeps its button visible but disabled, labelled as joined and in a
        // different text color.
        joinButton.setEnabled(!room.isJoined());
        joinButton.setText(room.isJoined() ? R.string.joined : R.string.join);
        joinButton.setTextColor(ResourceUtils.getColor(room.isJoined() ? R.color.profile_item_type_text_color:R.color.white));
        // The same check with the same inputs drives the lock icon below, so exactly one of the
        // button and the lock is visible.
        ViewUtils.setVisibleOrGone(joinButton, !shouldShowRestrictedIcon(room));
        // The listener is set again on every bind because holders are recycled across rooms; it
        // captures the room bound now.
        joinButton.setOnClickListener(view -> onJoinClick(room, view));

        ViewUtils.setVisibleOrGone(lockIcon, shouldShowRestrictedIcon(room));
    }
}
