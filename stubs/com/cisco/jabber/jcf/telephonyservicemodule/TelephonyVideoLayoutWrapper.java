// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Receives the pixel layout a render sink factory supports.
 */
public class TelephonyVideoLayoutWrapper {
    private TelephonyVideoLayout layout = TelephonyVideoLayout.I420;

    TelephonyVideoLayoutWrapper() {
    }

    public void setLayout(TelephonyVideoLayout layout) {
        this.layout = layout;
    }

    TelephonyVideoLayout getLayout() {
        return layout;
    }
}
