/*
 * The three strings are public, set once by the constructor without checks, and may be null if
 * passed so.
 */
package com.cisco.im.watchlib.data;

/**
 * A contact as the watch shows it. Sent to and from the watch as JSON, so the field names are
 * part of the exchange.
 */
public class WatchContact {
    public String uri;
    public String displayName;
    public String contactKey;

    public WatchContact(String uri, String displayName, String contactKey) {
        this.uri = uri;
        this.displayName = displayName;
        this.contactKey = contactKey;
    }
}
