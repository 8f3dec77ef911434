/*
 * Shows one line of text, announces it for accessibility, and hides itself after SHOW_MILLIS
 * through a runnable posted on this view.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A short message shown for a few seconds above the call controls, such as being muted by the
 * host.
 */
public class CallToastLayout extends LinearLayout {
    private static final long SHOW_MILLIS = 3000;

    private final TextView messageView;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public CallToastLayout(Context context) {
        this(context, null);
    }

    public CallToastLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        messageView = new TextView(context);
        // Eight density-independent pixels of padding, for example 16 px at density 2.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding, padding, padding);
        addView(messageView);
        setVisibility(GONE);
    }

    public void showMessage(CharSequence message) {
        messageView.setText(message);
        setVisibility(VISIBLE);
        announceForAccessibility(message);
        // Cancelling the pending hide first restarts the three-second window: a message at 0 s and
        // another at 2 s stay until 5 s.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide once the view leaves the window.
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
