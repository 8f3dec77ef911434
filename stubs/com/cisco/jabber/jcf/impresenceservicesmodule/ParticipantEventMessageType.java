// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum ParticipantEventMessageType {
    Joined,
    Left,
    DeleteMessage;
}
