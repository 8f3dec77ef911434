// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Optional features of the cloud messaging mode.
 */
public enum SparkFeature {
    XmppFederation;
}
