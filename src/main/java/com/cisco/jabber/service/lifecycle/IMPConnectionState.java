/*
 * UNKNOWN is the starting value in SystemServiceManager, which posts a new value only when the
 * state it reads differs from the last one it posted.
 */
package com.cisco.jabber.service.lifecycle;

/**
 * Connection state of the instant messaging and presence service, posted on the event bus
 * whenever it changes.
 */
public enum IMPConnectionState {
    UNKNOWN,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    IMPACTED
}
