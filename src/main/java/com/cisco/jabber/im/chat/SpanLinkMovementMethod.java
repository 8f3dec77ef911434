/*
 * Turns touches on a TextView into clicks and long presses on spans. A press over a TouchableSpan
 * or other ClickableSpan selects the span and records the time, and the release chooses between
 * click and long press. Taps over no span, and all other actions, fall through to standard
 * LinkMovementMethod handling. One shared instance keeps the last press time and position, so
 * every TextView using getInstance shares that state.
 */
package com.cisco.jabber.im.chat;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import android.text.style.ClickableSpan;

/**
 * Handles clicks and long presses on touchable spans and link spans.
 */
public class SpanLinkMovementMethod extends LinkMovementMethod {
    private static SpanLinkMovementMethod instance;
    private Long lastClickTime = 0L;
    private int downX = 0;
    private int downY = 0;

    public static MovementMethod getInstance() {
        if (instance == null)
            instance = new SpanLinkMovementMethod();

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // downX and downY hold the previous down or up position, so on an up event dX and dY
            // give how far the finger moved since the press; they are updated even when no span is
            // hit.
            int tempDownX = downX;
            int tempDownY = downY;

            downX = (int) event.getX();
            downY = (int) event.getY();

            int dX = Math.abs(downX - tempDownX);
            int dY = Math.abs(downY - tempDownY);


            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point into layout coordinates by removing padding and adding
            // scroll, then maps it to a character offset to find spans there.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);

            int off = layout.getOffsetForHorizontal(line, x);

            TouchableSpan[] touchableSpans = buffer.getSpans(off, off,
                    TouchableSpan.class);

            ClickableSpan[] linkSpans = buffer.getSpans(off, off, ClickableSpan.class);

            // TouchableSpan is checked first because it is also a ClickableSpan and would
            // otherwise be handled as a plain link.
            if (touchableSpans.length != 0) {
                // With a 500 ms timeout, for example, a release 300 ms after the press clicks, and
                // a release after 700 ms that moved 5 by 2 pixels long-presses. A 700 ms release
                // that moved 20 pixels does neither.
                if (action == MotionEvent.ACTION_UP) {
                    // If the click time until the previous operation time is
                    // less than the length of the long press
                    if (System.currentTimeMillis() - lastClickTime < ViewConfiguration
                            .getLongPressTimeout()) {
                        // trigger click
                        touchableSpans[0].onClick(widget);
                    } else if (dX < 10 && dY < 10) {// Judging whether the finger
                        // is offset
                        // Long press
                        touchableSpans[0].onLongPress(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(touchableSpans[0]),
                            buffer.getSpanEnd(touchableSpans[0]));
                    lastClickTime = System.currentTimeMillis();
                }

                return true;
            } else if (linkSpans.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // If the click time divided from the previous operation
                    // time is less than the length of the long press
                    if (System.currentTimeMillis() - lastClickTime < ViewConfiguration
                            .getLongPressTimeout()) {
                        // trigger click
                        linkSpans[0].onClick(widget);
                        // Here, there is no long-press event. This is
                        // considered a click event
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(linkSpans[0]),
                            buffer.getSpanEnd(linkSpans[0]));
                    lastClickTime = System.currentTimeMillis();
                }

                // 处理了该事件
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
