/*
 * WebView built on the MAM widget base, constructed from a Context only.
 */
package app.ui;

import android.content.Context;

import com.microsoft.intune.mam.client.widget.MAMWebView;

public class IntuneWebView extends MAMWebView
{
    public IntuneWebView(Context context)
    {
        super(context);
    }
}
