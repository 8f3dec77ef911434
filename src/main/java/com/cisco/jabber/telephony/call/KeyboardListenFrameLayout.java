/*
 * Infers soft-keyboard visibility from the layout's bottom edge. The tallest bottom seen is taken
 * as the keyboard-free height, and any smaller bottom means the keyboard covers part of the
 * window. The listener must be set before the first layout pass to receive the -1 event.
 */
package com.cisco.jabber.telephony.call;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Reports keyboard show and hide by watching the layout height.
 * States passed to the listener: -1 first layout, -3 keyboard shown, -2 keyboard hidden.
 */
public class KeyboardListenFrameLayout extends FrameLayout{
    public KeyboardListenFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface KeyboardStateListener{
        void onKeyboardStateChanged(int state);
    }

    /**
     * False until the first layout, which records the baseline height instead of comparing against
     * it.
     */
    private boolean layoutInitialized;

    private boolean keyboardVisible;

    /**
     * Only grows: it tracks the largest bottom seen, so later shrinkage reads as the keyboard.
     */
    private int maxLayoutHeight;

    private KeyboardStateListener keyboardStateListener;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(!layoutInitialized) {
            layoutInitialized = true;
            maxLayoutHeight = bottom;
            if(null != keyboardStateListener)
                keyboardStateListener.onKeyboardStateChanged(-1);
        }else{
            // A taller bottom, for example after rotation, raises the baseline silently without
            // reporting any state.
            maxLayoutHeight = maxLayoutHeight < bottom ? bottom : maxLayoutHeight;
        }

        // This fires -3 on every layout pass while the height is below the maximum, not only on
        // the change. For example, with a maximum of 1800 and a bottom of 1000, each pass reports
        // -3.
        if(layoutInitialized && maxLayoutHeight > bottom){
            // keyboard appear
            keyboardVisible = true;
            if(null != keyboardStateListener)
                keyboardStateListener.onKeyboardStateChanged(-3);
        }
        // keyboardVisible ensures -2 follows a -3 only once: after the 1000 pass, a return to 1800
        // reports -2, and further 1800 passes report nothing.
        if(layoutInitialized && keyboardVisible && maxLayoutHeight == bottom){
            // keyboard disappear
            keyboardVisible = false;
            if(null != keyboardStateListener)
                keyboardStateListener.onKeyboardStateChanged(-2);
        }
    }

    public void setOnKeyboardStateChangedListener(KeyboardStateListener keyboardStateListener) {
        this.keyboardStateListener = keyboardStateListener;
    }
}
