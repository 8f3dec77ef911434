/*
 * Moves itself by translation as a finger drags it, clamped to the parent's bounds. show, hide and
 * isShowing only keep a flag for callers that treat the view as a showable overlay.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.showable.Showable;

/**
 * A video container the user can drag around within its parent when it is smaller than the
 * parent, such as the shared screen's thumbnail.
 */
public class DragFrameLayout extends FrameLayout implements Showable {
    private float downX;
    private float downY;
    private boolean dragging;
    /**
     * Starts true, so isShowing reports showing until hide is called.
     */
    private boolean overlaysShowing = true;

    public DragFrameLayout(Context context) {
        super(context);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View parent = (View) getParent();
        // Dragging is off with no parent, or when the view fills its parent in both directions;
        // those touches get the default handling.
        if (parent == null || (getWidth() >= parent.getWidth() && getHeight() >= parent.getHeight())) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stores the finger's offset from the current translation, so a new drag moves the
                // view from where it is instead of making it jump.
                downX = event.getRawX() - getTranslationX();
                downY = event.getRawY() - getTranslationY();
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Clamping keeps the view inside the parent. With parent width 1000, view
                    // width 300 and left 600, translation X stays between -600 and 100.
                    float maxX = parent.getWidth() - getWidth() - getLeft();
                    float maxY = parent.getHeight() - getHeight() - getTop();
                    setTranslationX(Math.max(-getLeft(), Math.min(maxX, event.getRawX() - downX)));
                    setTranslationY(Math.max(-getTop(), Math.min(maxY, event.getRawY() - downY)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The full-screen controller shows and hides the call overlays with this container; the video
     * itself stays in view (its visibility is the video layout's), only the state is kept.
     */
    @Override
    public void show() {
        overlaysShowing = true;
    }

    @Override
    public void hide() {
        overlaysShowing = false;
    }

    @Override
    public boolean isShowing() {
        return overlaysShowing;
    }
}
