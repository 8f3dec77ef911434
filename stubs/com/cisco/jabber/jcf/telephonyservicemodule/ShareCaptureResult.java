// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Receives one number the app's share capture engine answers with.
 */
public class ShareCaptureResult {
    private int result;

    ShareCaptureResult() {
    }

    public void setResult(int result) {
        this.result = result;
    }

    int getResult() {
        return result;
    }
}
