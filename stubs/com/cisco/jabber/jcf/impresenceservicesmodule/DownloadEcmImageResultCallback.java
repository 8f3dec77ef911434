// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

/** The app overrides the On... methods it handles. */
public class DownloadEcmImageResultCallback {
    public void OnEcmImageDownloaded(boolean success, EcmFileInfo fileInfo, Image image) {
    }
}
