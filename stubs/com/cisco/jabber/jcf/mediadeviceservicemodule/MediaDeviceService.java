// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.mediadeviceservicemodule;

/**
 * Remembers which camera ("Front" or "Back") captures video.
 */
public class MediaDeviceService {
    private String captureDevice = "";

    public MediaDeviceService() {
    }

    public String getCaptureDevice() {
        return captureDevice;
    }

    public void setCaptureDevice(String captureDevice) {
        this.captureDevice = captureDevice != null ? captureDevice : "";
    }
}
