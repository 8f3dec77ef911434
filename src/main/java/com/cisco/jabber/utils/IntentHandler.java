package com.cisco.jabber.utils;

import android.content.Intent;

/**
 * Implemented by components that take action when an intent arrives.
 */
public interface IntentHandler {
    /**
     * Handle an intent in an activity or fragment.
     * @param intent an intent to handle
     */
    void handleIntent(Intent intent);
}
