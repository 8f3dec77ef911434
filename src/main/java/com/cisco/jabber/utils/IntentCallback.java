package com.cisco.jabber.utils;

/**
 * Passed to the cross-launch handlers by the caller that hands them an intent.
 */
public interface IntentCallback {
}
