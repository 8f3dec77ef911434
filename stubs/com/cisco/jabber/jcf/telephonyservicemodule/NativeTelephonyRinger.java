// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * The app's hook for dialling a number with the device's own phone.
 */
public class NativeTelephonyRinger {
    public void dial(String dn, DialResult dialResult) {
        dialResult.dialComplete(false);
    }
}
