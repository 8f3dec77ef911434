/*
 * Callback the image list uses to report taps on an attachment's views.
 */
package com.cisco.jabber.system.prt;

import android.view.View;

public interface SendPrtItemListener {
    void onImageItemAction(View view, ImageAttachment image);
}
