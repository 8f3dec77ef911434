// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public class TelephonyLineObserver {
    public void OnCallForwardFailedChanged() {
    }

    public void OnCallForwardNameChanged() {
    }

    public void OnCallForwardStateChanged() {
    }

    public void OnCallForwardNumberChanged() {
    }
}
