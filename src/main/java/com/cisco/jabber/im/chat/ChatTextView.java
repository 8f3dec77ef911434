/*
 * Chat message text view that installs the shared SpanLinkMovementMethod in its constructor. Every
 * instance handles span touches this way, whether made in code or inflated from XML through the
 * two-argument constructor.
 */
package com.cisco.jabber.im.chat;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text of a chat message: its links and touchable spans respond to taps and long presses
 * (SpanLinkMovementMethod).
 */
public class ChatTextView extends AppCompatTextView {

    public ChatTextView(Context context) {
        this(context, null);
    }

    public ChatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(SpanLinkMovementMethod.getInstance());
    }
}
