/*
 * Keeps a panel, a message, an error code and an activity. Every path that shows text goes through
 * applyMessage: setErrorMessage and setMessage store a new message, refresh binds an activity, and
 * show also makes the panel visible. applyMessage writes the stored message into the first
 * TextView found in the panel.
 */
package com.cisco.jabber.signin.ui;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a sign-in error in the hint panel of the screen. The message may carry clickable spans
 * (problem report, network check), so its text view is made clickable.
 */
public class ErrorHintView {
    private final ViewGroup panel;
    private int errorCode;
    private CharSequence message;
    private Activity activity;

    public ErrorHintView(ViewGroup panel) {
        this.panel = panel;
    }

    /** The error being shown; 0 for a hint that is not a sign-in error (such as no network). */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(CharSequence message) {
        this.message = message;
        applyMessage();
    }

    /** Same as setErrorMessage. */
    public void setMessage(CharSequence message) {
        setErrorMessage(message);
    }

    /** The activity that the message's links open their screens from. */
    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    /** Binds the activity and shows the current message again. */
    public void refresh(Activity activity) {
        bindActivity(activity);
        applyMessage();
    }

    public void show() {
        applyMessage();
        panel.setVisibility(View.VISIBLE);
    }

    private void applyMessage() {
        TextView textView = findTextView(panel);
        if (textView != null) {
            // A null message, such as before any message is set, leaves the text view empty.
            textView.setText(message);
            // Without LinkMovementMethod, clickable spans in the text would not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Searches depth-first in child order and returns the first hit. For example, a panel holding
     * [ImageView, LinearLayout[TextView A], TextView B] gives A. A panel that is itself a TextView
     * is returned directly, and no TextView gives null, in which case applyMessage does nothing.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
