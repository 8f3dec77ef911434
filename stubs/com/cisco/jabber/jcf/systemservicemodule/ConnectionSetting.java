// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * One server address slot of an authenticator's manual connection settings.
 */
public class ConnectionSetting {
    private String value = "";

    ConnectionSetting() {
    }

    public synchronized String getValue() {
        return value;
    }

    public synchronized void setValue(String value) {
        this.value = value == null ? "" : value;
    }
}
