/*
 * A frame whose top padding is set from outside so its children sit below a bar. setTopOffset
 * changes only the top padding and keeps the other three.
 */
package com.cisco.jabber.telephony.call.callinprogress.fecc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the far-end camera controls and keeps them clear of the bar at the top of the call
 * screen: the top offset becomes the layout's top padding.
 */
public class FeccPositionHandler extends FrameLayout {
    public FeccPositionHandler(Context context) {
        super(context);
    }

    public FeccPositionHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopOffset(int offset) {
        setPadding(getPaddingLeft(), offset, getPaddingRight(), getPaddingBottom());
    }
}
