// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Why a server certificate failed validation.
 */
public enum InvalidCertReason {
    INVALID_REVOKED;

    public int swigValue() {
        return ordinal();
    }
}
