// Stand-in for the headset vendor's service client (no registry serves it).
package com.cylarex.jabraservice;

import java.io.Serializable;

/**
 * A headset as the vendor's headset service reports it in its status messages.
 */
public class Headset implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ConnectStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public ConnectStatus connected = ConnectStatus.DISCONNECTED;
}
