/*
 * Shows an instant command message as display text in a single view, with no interaction beyond
 * the base row click.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.im.data.InstantCommandMsg;

class SystemMessageViewHolder extends BaseMessageViewHolder<InstantCommandMsg> {

    private TextView textView;

    SystemMessageViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);
        // Uses the same text view id as the info message layout.
        textView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.imp_chat_info_message_text);
    }

    @Override
    public void bind(InstantCommandMsg message) {
        super.bind(message);

        textView.setText(message.getDisplayText(textView.getContext()));
    }

}
