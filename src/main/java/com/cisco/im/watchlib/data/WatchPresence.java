package com.cisco.im.watchlib.data;

/**
 * The user's presence, for the watch.
 */
public class WatchPresence {
}
