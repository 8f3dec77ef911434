// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Address family of a server connection.
 */
public enum IPAddressFamily {
    Unknown, IPV4, IPV6;
}
