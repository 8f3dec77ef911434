// Stand-in for the app-protection SDK's WebView subclass on an unmanaged device: the platform WebView unchanged.
package com.microsoft.intune.mam.client.widget;

import android.content.Context;
import android.webkit.WebView;

public class MAMWebView extends WebView {
    public MAMWebView(Context context) {
        super(context);
    }
}
