// Stand-in for the app-protection SDK's ListPopupWindow subclass on an unmanaged device: the platform ListPopupWindow unchanged.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.widget.ListPopupWindow;

public class MAMListPopupWindow extends ListPopupWindow {
    public MAMListPopupWindow(Context context) {
        super(context);
    }
}
