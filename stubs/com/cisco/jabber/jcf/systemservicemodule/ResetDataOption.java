// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * What a data reset clears.
 */
public enum ResetDataOption {
    CLEAR_ALL, NOT_CLEAR_SECURE_PHONE_CERT;
}
