// Stand-in for the app-protection SDK's PopupWindow subclass on an unmanaged device: the platform PopupWindow unchanged.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class MAMPopupWindow extends PopupWindow {
    public MAMPopupWindow() {
        super();
    }

    public MAMPopupWindow(Context context) {
        super(context);
    }

    public MAMPopupWindow(int width, int height) {
        super(width, height);
    }

    public MAMPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }
}
