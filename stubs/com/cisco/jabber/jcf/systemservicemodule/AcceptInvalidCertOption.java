// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * How long an accepted invalid certificate stays accepted.
 */
public enum AcceptInvalidCertOption {
    ACCEPT_FOR_SESSION;
}
