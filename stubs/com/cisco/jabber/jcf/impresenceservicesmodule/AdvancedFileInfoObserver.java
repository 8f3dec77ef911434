// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the On... methods it listens to. */
public class AdvancedFileInfoObserver {
    public void OnStateChanged() {
    }

    public void OnTransferPercentChanged() {
    }

    public void OnLocalPathChanged() {
    }

    public void OnThumbnailStateChanged() {
    }

    public void OnThumbnailChanged() {
    }

    public void OnDisplayNameChanged() {
    }

    public void OnTotalBytesChanged() {
    }
}
