/*
 * Binds a persistent chat room row: the title, the subject, the access type, a mute toggle, and a
 * remove action labelled delete or leave. bind fills each part and then puts one click handler on
 * both the mute and remove containers, so the handler has to tell them apart by view. With a null
 * conversation, the name text is left unchanged and the description, access type and mute toggle
 * are hidden. The remove label depends only on hasValidAddress. PChatRoomItem marks list entries
 * of type 1.
 */
package app.chat.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.im.IMConversation;

/**
 * View holder for a persistent chat room row.
 */
public class PChatRoomViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView accessTypeView;
    private TextView descriptionView;
    private TextView muteTextView;
    private LinearLayout muteContainer;
    private ImageView muteIcon;
    private LinearLayout removeContainer;
    private TextView removeTextView;

    PChatRoomViewHolder(View itemView) {
        super(itemView);

        nameView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_name);
        accessTypeView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_access_type);
        descriptionView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.pchat_room_description);
        muteTextView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.mute_pchat_room_text);
        muteContainer = (LinearLayout) ViewUtils.requireViewByIdOrThrow(itemView, R.id.mute_pchat_room_container);
        muteIcon = (ImageView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.mute_pchat_room_icon);
        removeContainer = (LinearLayout) ViewUtils.requireViewByIdOrThrow(itemView, R.id.remove_pchat_room_container);
        removeTextView = (TextView) ViewUtils.requireViewByIdOrThrow(itemView, R.id.remove_pchat_room_text);
    }

    private void setClickListeners(View.OnClickListener listener) {
        muteContainer.setOnClickListener(listener);
        removeContainer.setOnClickListener(listener);
    }

    private void bindMuteState(IMConversation conversation) {
        // Each link of the chain is null-checked before the capability is read. The toggle appears
        // only when muting is supported.
        if (conversation != null && conversation.getConversationInstance() != null
                && conversation.getConversationInstance().getCapabilities() != null
                && conversation.getConversationInstance().getCapabilities().getMuteConversation()) {
            muteContainer.setVisibility(View.VISIBLE);
            // A muted room offers unmute and an unmuted room offers mute. The content description
            // always matches the label.
            if (conversation.getConversationInstance().getMuted()) {
                muteTextView.setText(R.string.unmute_room_text);
                muteTextView.setTextColor(itemView.getContext().getColor(R.color.text_color_c8));
                muteIcon.setImageResource(R.drawable.ic_room_unmute);
                muteContainer.setContentDescription(itemView.getContext().getString(R.string.unmute_room_text));
            } else {
                muteTextView.setText(R.string.mute_room_text);
                muteTextView.setTextColor(itemView.getContext().getColor(R.color.text_color_c14));
                muteIcon.setImageResource(R.drawable.ic_room_mute);
                muteContainer.setContentDescription(itemView.getContext().getString(R.string.mute_room_text));
            }
        } else {
            muteContainer.setVisibility(View.GONE);
        }
    }

    private void bindRemoveState(boolean hasValidAddress) {
        // A valid address labels the action delete; otherwise it is labelled leave.
        if (hasValidAddress) {
            removeContainer.setContentDescription(itemView.getContext().getString(R.string.delete_room_text));
            removeTextView.setText(R.string.delete_room_text);
        } else {
            removeContainer.setContentDescription(itemView.getContext().getString(R.string.leave_room_text));
            removeTextView.setText(R.string.leave_room_text);
        }
    }

    private void bindAccessType(IMConversation conversation) {
        if(conversation == null) {
            accessTypeView.setVisibility(View.GONE);
            return;
        }

        // The access text is wrapped in parentheses, e.g. "Open" shows as "(Open)".
        String accessTypeText = "(" + conversation.getRoomAccessTypeText() + ")";
        accessTypeView.setText(accessTypeText);
    }

    private void bindDescription(IMConversation conversation) {
        if (conversation == null) {
            descriptionView.setVisibility(View.GONE);
            return;
        }

        String description = conversation.getConversationInstance().getSubject();
        // A subject that is only whitespace, such as "  ", trims to empty and is hidden, just like
        // a null subject.
        if (description != null && !TextUtils.isEmpty(description.trim())) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    private void bindName(IMConversation conversation) {
        // With a null conversation no text is set, so the view keeps whatever it showed before.
        if(conversation != null) {
            nameView.setText(conversation.getTitle());
        }
    }

    /**
     * Sets the click handlers and binds all the ViewHolder's elements.
     */
    public void bind(IMConversation conversation, boolean hasValidAddress, View.OnClickListener handler) {
        bindName(conversation);
        bindDescription(conversation);
        bindAccessType(conversation);
        bindMuteState(conversation);
        bindRemoveState(hasValidAddress);

        // The handler is attached on every bind, even when conversation is null.
        setClickListeners(handler);
    }

    /**
     * Helper class to handle persistent room in our recycler view adapter.
     */
    public static class PChatRoomItem implements TypedItem {

        @Override
        public int getType() {
            // Type 1 marks room rows in the list.
            return 1;
        }
    }
}
