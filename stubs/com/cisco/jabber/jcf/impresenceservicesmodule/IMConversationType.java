// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum IMConversationType {
    P2P_CHAT,
    GROUP_CHAT,
    PERSISTENT_GROUP_CHAT;
}
