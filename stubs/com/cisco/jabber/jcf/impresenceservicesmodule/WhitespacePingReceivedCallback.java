// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** Told when the IM server's keep-alive ping arrives. */
public interface WhitespacePingReceivedCallback {
    void OnWhitespacePingReceived();
}
