// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.configservicemodule;

/**
 * Told when a config value changes. Subclasses override the methods they need.
 */
public class ConfigValueObserver {
    public ConfigValueObserver() {
    }

    public void OnValueChanged() {
    }

    public void OnValueStoreNameChanged() {
    }

    public void OnOriginalValueChanged() {
    }

    public void OnOriginalValueStoreNameChanged() {
    }

    public void OnKeyChanged() {
    }

    public void OnisOverriddenChanged() {
    }

    public void OnisDefinedChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnGuidChanged() {
    }
}
