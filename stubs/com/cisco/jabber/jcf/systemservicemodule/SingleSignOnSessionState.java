// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * State of the single sign-on session; NOT_ESTABLISHED until one is made.
 */
public enum SingleSignOnSessionState {
    NOT_ESTABLISHED, ESTABLISHED, EXPIRED;
}
