/*
 * Relative layout that reports keyboard visibility and resizes to registered listeners. onMeasure
 * compares the incoming height with the current height and stores the result in keyboardShown.
 * onSizeChanged then reads that flag to pick a shown or hidden callback, so each measure pass
 * decides what the next size change reports.
 */
package com.cisco.jabber.im.chat.component;

import android.content.Context;
import android.util.AttributeSet;

import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;

public class ResizeRelativeLayout extends MAMRelativeLayout {

    private KeyboardChangeListener keyboardChangeListener;
    private ResizedListener resizedListener;

    private boolean keyboardShown;

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A measured height smaller than the current height is read as the keyboard taking space:
        // for example, current 1800 and new 1100 gives true. Growing back to 1800 from 1100 gives
        // false.
        keyboardShown = getHeight() > height;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The resize callback fires on every size change, before any keyboard callback.
        if (resizedListener != null) {
            resizedListener.onResized();
        }

        // Exactly one keyboard callback runs per size change, so the hidden callback also fires on
        // size changes that have nothing to do with the keyboard.
        if (keyboardShown) {
            if (keyboardChangeListener != null) {
                keyboardChangeListener.onKeyboardShown();
            }
        } else {
            if (keyboardChangeListener != null) {
                keyboardChangeListener.onKeyboardHidden();
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnKeyboardChange(KeyboardChangeListener listener) {
        this.keyboardChangeListener = listener;
    }

    public void setOnResizedListener(ResizedListener listener) {
        this.resizedListener = listener;
    }

    public interface KeyboardChangeListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    public interface ResizedListener {
        void onResized();
    }
}
