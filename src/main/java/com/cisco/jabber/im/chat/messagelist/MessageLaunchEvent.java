/*
 * Immutable event that carries one Intent from a message row to the chat screen, which reads it
 * with getIntent.
 */
package com.cisco.jabber.im.chat.messagelist;

import android.content.Intent;

/**
 * Asks the chat screen to start an activity for a message (e.g. a bot message's details); the
 * screen launches the intent with its own launcher.
 */
public final class MessageLaunchEvent {
    private final Intent intent;

    public MessageLaunchEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
