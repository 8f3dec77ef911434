// Stand-in for the app-protection SDK's clipboard wrapper on an unmanaged device: the platform clipboard unchanged.
package com.microsoft.intune.mam.client.content;

import android.content.ClipData;
import android.content.ClipboardManager;

public final class MAMClipboard {
    private MAMClipboard() {
    }

    public static void setPrimaryClip(ClipboardManager clipboard, ClipData clip) {
        clipboard.setPrimaryClip(clip);
    }

    public static boolean hasPrimaryClip(ClipboardManager clipboard) {
        return clipboard.hasPrimaryClip();
    }

    public static ClipData getPrimaryClip(ClipboardManager clipboard) {
        return clipboard.getPrimaryClip();
    }
}
