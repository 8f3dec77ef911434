/*
 * A MAMPopupWindow subclass for in-call popups that keeps its Context for subclasses; dismiss and
 * update only delegate to the parent.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;

import com.microsoft.intune.mam.client.widget.MAMPopupWindow;

public class CallPopupWindow extends MAMPopupWindow {
    protected Context context;

    CallPopupWindow(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void update() {
        super.update();
    }
}
