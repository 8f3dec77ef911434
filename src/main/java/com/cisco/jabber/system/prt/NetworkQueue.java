/*
 * Holds one app-wide Volley RequestQueue, built from the application on the first getInstance
 * call.
 */
package com.cisco.jabber.system.prt;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cisco.jabber.droid.JabberApplication;

/**
 * The app's one Volley request queue, created on first use.
 */
public final class NetworkQueue {
    private static RequestQueue queue;

    private NetworkQueue() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two queues.
     */
    public static synchronized RequestQueue getInstance() {
        if (queue == null) {
            queue = Volley.newRequestQueue(JabberApplication.getApplication());
        }
        return queue;
    }
}
