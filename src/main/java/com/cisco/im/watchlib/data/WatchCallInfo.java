/*
 * Pairs a conversation id with a contact; the fields are set by the constructor and stay public
 * and changeable.
 */
package com.cisco.im.watchlib.data;

/**
 * An incoming call: its conversation and the caller.
 */
public class WatchCallInfo {
    public String conversationId;
    public WatchContact contact;

    public WatchCallInfo(String conversationId, WatchContact contact) {
        this.conversationId = conversationId;
        this.contact = contact;
    }
}
