/*
 * Shows an informational chat line and hides both its views for the Unsupported type. When server
 * logging is enabled, a link toggles the text between two lines and unlimited lines. The toggle
 * state lives on the message through setVisible, so bind restores it after recycling. The link
 * shares this holder as click listener with the row, and onClick passes every other id to the
 * base.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType;
import com.cisco.jabber.service.im.data.InformationMsg;

/**
 * Creates and displays message of various chat info types
 */
class InfoMessageViewHolder extends BaseMessageViewHolder<InformationMsg> {

    private TextView textView;
    private TextView collapseLink;

    InfoMessageViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);
        textView = ViewUtils.requireViewByIdOrThrow(itemView, R.id.imp_chat_info_message_text);
        collapseLink = ViewUtils.requireViewByIdOrThrow(itemView, R.id.imp_chat_info_message_collapse);
        // Underlines the link through the paint, without a span.
        collapseLink.getPaint().setUnderlineText(true);
        collapseLink.setOnClickListener(this);
    }

    @Override
    public void bind(InformationMsg message) {
        super.bind(message);

        InformationMessageType type = message.getInfoType();
        // Unsupported types leave an empty row, since both views are GONE.
        if (type == InformationMessageType.Unsupported) {
            textView.setVisibility(View.GONE);
            collapseLink.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(message.getDisplayText(textView.getContext()));

            collapseLink.setVisibility(message.isServerLoggingEnabled() ? View.VISIBLE : View.GONE);
            // isVisible true shows the details label with clipped text; false shows the collapse
            // label with full text.
            collapseLink.setText(collapseLink.getResources().getText(
                    message.isVisible() ? R.string.imp_chat_info_message_details : R.string.imp_chat_info_message_collapse));
            // Clipping needs both flags: with logging off and isVisible true, the line count stays
            // unlimited.
            textView.setMaxLines(message.isServerLoggingEnabled() && message.isVisible() ? 2 : Integer.MAX_VALUE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imp_chat_info_message_collapse) {
            // Flipping the flag on the message lets bind restore the same state later.
            message.setVisible(!message.isVisible());
            collapseLink.setText(v.getResources().getText(
                    message.isVisible() ? R.string.imp_chat_info_message_details : R.string.imp_chat_info_message_collapse));
            // The link is only visible with logging enabled, so here the line count follows the
            // flag alone.
            textView.setMaxLines(message.isVisible() ? 2 : Integer.MAX_VALUE);
        } else {
            super.onClick(v);
        }
    }
}
