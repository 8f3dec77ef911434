// Stand-in for the app-protection SDK's Window wrapper (decompiler name f_2) on an unmanaged device: flags are cleared as asked.
package com.microsoft.intune.mam.client.view;

import android.view.Window;

public final class f_2 {
    private f_2() {
    }

    /**
     * Window.clearFlags(flags).
     */
    public static void a(Window window, int flags) {
        window.clearFlags(flags);
    }
}
