// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.configservicemodule;

/**
 * Feature set ids of the config service.
 */
public enum ConfigServiceFeatureSetTypes {
    Config;

    public final int swigValue() {
        return ordinal();
    }
}
