// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Image;

/** The app overrides the On... methods it handles. */
public class FilePreviewCallback {
    public void OnFileDownloadFinished(String filePath, boolean success) {
    }

    public void OnFileDeleted() {
    }

    public void OnPagePreviewFetched(long pageIdx, Image image, boolean success) {
    }

    public void OnFileDownloadProgress(int progress) {
    }
}
