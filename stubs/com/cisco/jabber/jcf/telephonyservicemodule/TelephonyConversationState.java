// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Where a conversation is in its life: being set up, in progress, or over.
 */
public enum TelephonyConversationState {
    Starting,
    Active,
    Ended
}
