// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Whether the user must confirm locally (for example with a fingerprint) before signing in.
 */
public enum LocalAuthenticationState {
    OFF, ON;
}
