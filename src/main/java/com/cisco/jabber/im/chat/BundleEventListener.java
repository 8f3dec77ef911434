package com.cisco.jabber.im.chat;

import android.os.Bundle;

/**
 * Receives named events whose payload travels in a Bundle.
 */
public interface BundleEventListener {
    /**
     * Handles an event with the given name and data.
     *
     * @param eventName name of the event
     * @param data      data of the event
     */
    void handleEvent(String eventName, Bundle data);
}
