// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * One kind of server the user can pick by hand, with the address slots it takes.
 */
public class AuthenticatorInfo {
    private final long authenticatorId;
    private final ConnectionSettingVector connectionSettings = new ConnectionSettingVector();
    private boolean useDefaultConnectionSettings = true;

    AuthenticatorInfo(long authenticatorId, int slots) {
        this.authenticatorId = authenticatorId;
        for (int i = 0; i < slots; i++) {
            connectionSettings.add(new ConnectionSetting());
        }
    }

    public long getAuthenticatorId() {
        return authenticatorId;
    }

    public ConnectionSettingVector getConnectionSettings() {
        return connectionSettings;
    }

    public synchronized boolean getUseDefaultConnectionSettings() {
        return useDefaultConnectionSettings;
    }

    public synchronized void setUseDefaultConnectionSettings(boolean value) {
        useDefaultConnectionSettings = value;
    }
}
