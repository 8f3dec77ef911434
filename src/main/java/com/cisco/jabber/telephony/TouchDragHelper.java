/*
 * Turns a gesture on a view into a drag that keeps the view inside its parent. The owning view
 * forwards both its intercept and touch events here, and both paths share the active pointer,
 * reference point and dragging flag. The intercept path only watches for movement past the touch
 * slop and then claims the gesture. The touch path also moves the view. When the gesture ends, the
 * listener decides whether the translation is reset.
 */
package com.cisco.jabber.telephony;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class TouchDragHelper {
    public interface DragListener {
        boolean onDragFinished();
    }

    /**
     * Squared so distances compare without a square root: slop 8 gives 64, and a move of 6,6 gives
     * 72, which starts a drag.
     */
    private final int touchSlopSquared;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * -1 means no pointer; findPointerIndex then gives -1, which isPointerValid rejects.
     */
    private int activePointerId = -1;
    private View view;
    private DragListener listener;

    public TouchDragHelper(View view, DragListener listener) {
        this.view = view;
        this.listener = listener;
        int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.touchSlopSquared = touchSlop * touchSlop;
    }

    public boolean interceptTouch(MotionEvent ev) {
        return handleTouch(ev, true);
    }

    public boolean handleTouchEvent(MotionEvent ev) {
        return handleTouch(ev, false);
    }

    private boolean handleTouch(MotionEvent ev, boolean intercept) {
        boolean z = false;
        switch (ev.getActionMasked()) {
            // ACTION_DOWN and ACTION_POINTER_DOWN: the newest pointer becomes the tracked one.
            case 0:
            case 5:
                recordPointerDown(ev, ev.getActionIndex());
                break;
            // ACTION_UP and ACTION_CANCEL clear the state; the listener returning true snaps
            // translation back to 0.
            case 1:
            case 3:
                this.dragging = false;
                this.activePointerId = -1;
                if (this.listener.onDragFinished()) {
                    resetTranslation();
                    break;
                }
                break;
            case 2:
                int pointerIndex = ev.findPointerIndex(this.activePointerId);
                if (!isPointerValid(ev, pointerIndex)) {
                    break;
                }
                float currentMotionX = ev.getX(pointerIndex);
                float currentMotionY = ev.getY(pointerIndex);
                // Dragging starts once the pointer has moved beyond the touch slop.
                if (intercept || !this.dragging) {
                    int deltaX = (int) Math.abs(currentMotionX - this.downX);
                    int deltaY = (int) Math.abs(currentMotionY - this.downY);
                    if (deltaX * deltaX + deltaY * deltaY > this.touchSlopSquared) {
                        this.dragging = true;
                        // The reference point moves to the current point so the view does not jump
                        // by the slop distance.
                        this.downX = currentMotionX;
                        this.downY = currentMotionY;
                    }
                }
                // Event coordinates are relative to the view, so after the view moves the finger's
                // local position returns to downX. Grab at 50, finger moves to 60: the view moves
                // 10 and the next event reads 50 again.
                if (!intercept && this.dragging) {
                    moveViewX(this.view.getX() + currentMotionX - this.downX);
                    moveViewY(this.view.getY() + currentMotionY - this.downY);
                }
                break;
            // ACTION_POINTER_UP: if the tracked pointer lifts, tracking moves to index 1 when
            // index 0 lifted, else to index 0.
            case 6:
                int actionIndex = ev.getActionIndex();
                if (ev.getPointerId(actionIndex) == this.activePointerId) {
                    recordPointerDown(ev, actionIndex == 0 ? 1 : 0);
                }
                break;
        }
        if (intercept) {
            if (this.dragging) {
                z = true;
            }
            return z;
        }
        // The touch path always returns true so the view keeps getting the rest of the gesture.
        z = true;
        return z;
    }

    private void recordPointerDown(MotionEvent ev, int pointerIndex) {
        this.activePointerId = ev.getPointerId(pointerIndex);
        this.downX = ev.getX(pointerIndex);
        this.downY = ev.getY(pointerIndex);
    }

    private boolean isPointerValid(MotionEvent ev, int pointerIndex) {
        return pointerIndex >= 0 && pointerIndex <= ev.getPointerCount() + -1;
    }

    private void resetTranslation() {
        this.view.setTranslationX(0.0f);
        this.view.setTranslationY(0.0f);
    }

    private void moveViewX(float deltaX) {
        int viewWidth = this.view.getWidth();
        int parentWidth = ((View) this.view.getParent()).getWidth();
        // The argument is the target x, kept in 0 to parent width minus view width: parent 1080,
        // view 300, target 900 gives 780.
        float position = Math.max(0.0f, deltaX);
        position = Math.min(position, (float) (parentWidth - viewWidth));
        this.view.setX(position);
    }

    private void moveViewY(float deltaY) {
        int viewHeight = this.view.getHeight();
        int parentHeight = ((View) this.view.getParent()).getHeight();
        float position = Math.max(0.0f, deltaY);
        position = Math.min(position, (float) (parentHeight - viewHeight));
        this.view.setY(position);
    }
}
