/*
 * Callback through which ProximitySensorDetector reports each near or far reading.
 */
package com.cisco.jabber.utils;

public interface ProximityListener {

    /** Called when something comes near the screen, as the ear in a call, or goes away again. */
    void onNearChanged(boolean near);
}
