// Stand-in for the app-protection SDK's RelativeLayout subclass on an unmanaged device: the platform RelativeLayout unchanged.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MAMRelativeLayout extends RelativeLayout {
    public MAMRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
