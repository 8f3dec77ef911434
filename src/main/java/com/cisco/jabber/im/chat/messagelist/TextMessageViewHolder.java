/*
 * Generic holder that puts any chat message's display text into one view.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.im.intune.R;

import com.cisco.jabber.service.im.data.IChatMsg;

class TextMessageViewHolder extends BaseMessageViewHolder<IChatMsg> {

    private TextView textView;

    TextMessageViewHolder(ViewGroup parent, int resId) {
        super(parent, resId);
        // Throws if the layout has no view with this id.
        textView = findViewById(R.id.text);
    }

    @Override
    public void bind(IChatMsg message) {
        super.bind(message);

        textView.setText(message.getDisplayText(textView.getContext()));
    }

}
