// Stand-in for the app-protection SDK's PendingIntent wrapper (decompiler name x0_2) on an unmanaged device: the platform's PendingIntent unchanged.
package com.microsoft.intune.mam.client.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class x0_2 {
    private x0_2() {
    }

    /**
     * PendingIntent.getActivity.
     */
    public static PendingIntent b(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * PendingIntent.getActivity with options.
     */
    public static PendingIntent c(Context context, int requestCode, Intent intent, int flags, Bundle options) {
        return PendingIntent.getActivity(context, requestCode, intent, flags, options);
    }

    /**
     * PendingIntent.getBroadcast.
     */
    public static PendingIntent d(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
