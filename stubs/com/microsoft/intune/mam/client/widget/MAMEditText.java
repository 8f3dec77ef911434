// Stand-in for the app-protection SDK's EditText subclass on an unmanaged device: the platform EditText unchanged.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.widget.EditText;

public class MAMEditText extends EditText {
    public MAMEditText(Context context) {
        super(context);
    }
}
