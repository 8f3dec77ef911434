// Stand-in for the app-protection SDK's NotificationManager wrapper (decompiler name w0) on an unmanaged device: posts straight to the platform.
package com.microsoft.intune.mam.client.app;

import android.app.Notification;
import android.app.NotificationManager;

public final class w0 {
    private w0() {
    }

    /**
     * NotificationManager.notify(id, notification).
     */
    public static void a(NotificationManager manager, int id, Notification notification) {
        manager.notify(id, notification);
    }

    /**
     * NotificationManager.notify(tag, id, notification).
     */
    public static void b(NotificationManager manager, String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
