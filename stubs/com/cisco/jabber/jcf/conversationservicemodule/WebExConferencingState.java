// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

public enum WebExConferencingState {
    Disabled,
    CreateConference,
    JoinConference
}
