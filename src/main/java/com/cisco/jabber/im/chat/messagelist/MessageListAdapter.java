/*
 * RecyclerView adapter for the chat message list. `setMessages` replaces the whole list and
 * rebinds everything. Each row's view type is the ordinal of its message type, and
 * `onCreateViewHolder` maps that ordinal back to a holder class and layout. A partial bind with
 * payloads either refreshes timestamp visibility for a `MessageClickEvent` or hands the payload to
 * `AdapterPayloadDispatcher`; an empty payload list or a file payload forces a full bind. The
 * conversation, activated id and selection flag are plain fields read when holders are created or
 * bound, so they must be set before the binds they should affect.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.im.chat.filetransfer.FileTransferViewHolder;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.widget.update.ContactFinder;
import app.startup.BaseFragment;

import java.util.List;
import java.util.Objects;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;

public class MessageListAdapter extends RecyclerView.Adapter<BaseMessageViewHolder<?>> implements ContactFinder {
    private final BaseFragment fragment;
    private IMConversation conversation;
    /**
     * This is null until `setMessages` is called, and the item count is then 0.
     */
    private List<IChatMsg> messages;
    private String activatedId;
    private boolean selectionEnabled = false;

    public MessageListAdapter(final BaseFragment fragment) {
        this.fragment = fragment;
    }

    private boolean hasFilePayload(List<Object> payloads) {
        for (Object ele : payloads) {
            // A single matching string tag anywhere in the payloads forces a full rebind.
            if (Objects.equals(ele, "PAYLOAD_FILE_MESSAGE")) {
                return true;
            }
        }
        return false;
    }

    private IChatMsg.MessageTypes getMessageType(int position) {
        final IChatMsg message = getMessage(position);
        return message.getType();
    }

    public void toggleSelection(MessageClickEvent payload) {
        // Flips the shared chat-timestamp setting, then notifies every row with the event as
        // payload. Each holder therefore takes the partial-bind path and only calls
        // `updateAccessoryVisibility`.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setChatTimestampShown(!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isChatTimestampShown());
        notifyItemRangeChanged(0, getItemCount(), payload);
    }

    @Override
    public Contact getContact(int position) {
        // Out-of-range positions return null instead of reaching `getMessage`.
        if (position >= 0 && position < getItemCount()) {
            IChatMsg msg = getMessage(position);
            switch (msg.getType()) {
                case REMOTE_INSTANT_MESSAGE:
                case SCREEN_CAPTURE_MESSAGE:
                case RECEIVE_FILE_TRANSFER_MESSAGE:
                case RECEIVE_ADVANCED_FILE_MESSAGE:
                    // Only incoming message types resolve a sender contact, looked up by sender
                    // URI; every other type returns null.
                    return ContactUtils.getContactByUri(msg.getSenderUri());
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return getMessageCount();
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so an id follows the slot in the list, not the message.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type; `onCreateViewHolder` reverses it with
        // `values()[viewType]`.
        return getMessageType(position).ordinal();
    }

    public IMConversation getConversation() {
        return conversation;
    }

    public int getMessageCount() {
        return messages == null ? 0 : messages.size();
    }

    public IChatMsg getMessage(int position) {
        // There is no null or range check here; callers must have set the messages and pass a
        // valid position.
        return messages.get(position);
    }

    /** How many messages follow the new-message marker; 0 without a marker. */
    public int getNewMessageCount() {
        int markerIndex = indexOfMessageStore();
        // For example, with 10 messages and the marker at index 6, this gives 10 - 6 - 1 = 3. A
        // missing marker has index -1 and gives 0.
        return markerIndex < 0 ? 0 : getMessageCount() - markerIndex - 1;
    }

    public int indexOfMessageStore() {
        if (conversation != null && messages != null) {
            // `indexOf` matches by `equals` and returns -1 when the conversation's message store
            // object is not in the list.
            return messages.indexOf(conversation.getMessageStore());
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseMessageViewHolder holder, int position) {
        // Selection state is applied before `bind` on every full bind.
        holder.setSelected(selectionEnabled);
        final IChatMsg message = getMessage(position);
        holder.bind(message);
        // The row is activated when its message id equals `activatedId`; `TextUtils.equals`
        // compares without throwing on null.
        holder.itemView.setActivated(TextUtils.equals(activatedId, message.getMessageId()));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseMessageViewHolder<?> holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list is RecyclerView's request for a full bind.
        if (payloads.size() == 0 || hasFilePayload(payloads)) {
            onBindViewHolder(holder, position);
        } else {
            for (Object ele : payloads) {
                // A `MessageClickEvent` comes from `toggleSelection` and only refreshes timestamp
                // visibility.
                if(ele instanceof MessageClickEvent) {
                    holder.updateAccessoryVisibility();
                } else {
                    AdapterPayloadDispatcher.dispatch(holder, ele);
                }
            }
        }
    }

    @NonNull
    @Override
    public BaseMessageViewHolder<?> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Turns the ordinal from `getItemViewType` back into the message type that picks the
        // holder.
        final IChatMsg.MessageTypes messageType = IChatMsg.MessageTypes.values()[viewType];
        switch (messageType) {
            case SELF_INSTANT_MESSAGE:
                return new SendStatusViewHolder(parent, R.layout.conversations_content_row_layout, fragment);
            case REMOTE_INSTANT_MESSAGE:
                return new IncomingInstantMessageViewHolder(parent, R.layout.conversations_content_row_layout_remote, fragment);
            case DATEROLLOVER_MESSAGE:
            case TIMESTAMP_MESSAGE:
                return new TextMessageViewHolder(parent, R.layout.imp_chat_timestamp);
            case INFORMATION_MESSAGE:
                return new InfoMessageViewHolder(parent, R.layout.imp_chat_info_message);
            case PARTICIPANT_MESSAGE:
                return new TextMessageViewHolder(parent, R.layout.imp_chat_participant_message);
            case IMCOMMAND_MEETING_HANDLED_MESSAGE:
                return new SystemMessageViewHolder(parent, R.layout.imp_chat_info_message);
            case IMCOMMAND_MEETING_INVITE_MESSAGE:
                return new MeetingInviteViewHolder(parent, R.layout.imp_chat_invite_msg);
            case GROUP_INVITE_MESSAGE:
                return new GroupInviteViewHolder(parent, R.layout.imp_chat_invite_msg);
            case SEND_FILE_TRANSFER_MESSAGE:
                // File-transfer holders receive the conversation at creation, so `setConversation`
                // must be called before these rows are created.
                return new FileTransferViewHolder(fragment, parent, R.layout.send_filetransfer_message, conversation);
            case RECEIVE_FILE_TRANSFER_MESSAGE:
                return new FileTransferViewHolder(fragment, parent, R.layout.receive_filetransfer_message, conversation);
            case SEND_ADVANCED_FILE_MESSAGE:
                return new OutgoingStatusViewHolder(parent, R.layout.imp_outgoing_file_message);
            case RECEIVE_ADVANCED_FILE_MESSAGE:
                return new IncomingFileViewHolder(parent, R.layout.imp_incoming_file_message);
            case OUTGOING_SCREEN_CAPTURE_MESSAGE:
                return new OutgoingScreenCaptureViewHolder(parent, R.layout.screen_capture_send);
            case SCREEN_CAPTURE_MESSAGE:
                return new IncomingMessageViewHolder(parent, R.layout.screen_capture_message);
            case LOCAL_CONFERENCE_INVITE_MESSAGE:
                return new ConferenceInviteViewHolder(parent, R.layout.imp_conference_invite_msg);
            case BOT_BUTTON_MESSAGE:
                return new BotMessageViewHolder(parent, R.layout.chat_bot_msg_item, fragment);
            case NEW_MESSAGE_MARKER:
                return new SimpleMessageViewHolder(parent, R.layout.new_message_marker);
        }
        return null;
    }

    public void setConversation(IMConversation conversation) {
        this.conversation = conversation;
    }

    public void setMessages(final List<IChatMsg> list) {
        this.messages = list;
        // The list is stored by reference and every row is redrawn.
        notifyDataSetChanged();
    }

    public void setActivatedId(String activatedId) {
        // No notify call is made here; the new id takes effect at each row's next bind.
        this.activatedId = activatedId;
    }

    public void setSelectionEnabled(boolean isEnabled) {
        // As with the activated id, the change shows only when rows are next bound.
        this.selectionEnabled = isEnabled;
    }
}
