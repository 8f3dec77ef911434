// Stand-in for the app-protection SDK's DragEvent wrapper (decompiler name a_2) on an unmanaged device: the dropped data unchanged.
package com.microsoft.intune.mam.client.view;

import android.content.ClipData;
import android.view.DragEvent;

public final class a_2 {
    private a_2() {
    }

    /**
     * DragEvent.getClipData().
     */
    public static ClipData b(DragEvent event) {
        return event.getClipData();
    }
}
