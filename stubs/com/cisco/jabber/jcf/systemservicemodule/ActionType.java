// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * What a service event asks the client to do.
 */
public enum ActionType {
    None, Signout, ForcedSignout, Reset;
}
