// Stand-in for the app-protection SDK's DownloadManager wrapper (decompiler name o0_2) on an unmanaged device: enqueues straight to the platform.
package com.microsoft.intune.mam.client.app;

import android.app.DownloadManager;

public final class o0_2 {
    private o0_2() {
    }

    /**
     * DownloadManager.enqueue; returns the download id.
     */
    public static long a(DownloadManager manager, DownloadManager.Request request) {
        return manager.enqueue(request);
    }
}
