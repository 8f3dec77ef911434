/*
 * All behavior comes from ChatFragment; the public no-argument constructor is what the framework
 * uses to recreate a fragment.
 */
package com.cisco.jabber.im.htmlchat;

import com.cisco.jabber.im.chat.ChatFragment;

/**
 * The conversation screen that the chat lists and the chat activity open, with the chat's
 * arguments (TO_CHAT_URI, CHAT_TYPE, ...). ChatFragment shows the conversation and its input.
 */
public class HtmlMessagesFragment extends ChatFragment {

    public HtmlMessagesFragment() {
        super();
    }
}
