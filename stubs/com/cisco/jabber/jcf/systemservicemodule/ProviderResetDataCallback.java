// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Asked to clear the client's own data when the framework resets.
 */
public class ProviderResetDataCallback {
    public ProviderResetDataCallback() {
    }

    public void InvokeResetData(ResetDataOption option) {
    }
}
