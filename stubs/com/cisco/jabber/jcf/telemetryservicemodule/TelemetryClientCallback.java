// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telemetryservicemodule;

/**
 * Asked for the common fields sent with every telemetry event.
 */
public class TelemetryClientCallback {
    public TelemetryClientCallback() {
    }

    public String getValueForCommonDataField(String key) {
        return "";
    }
}
