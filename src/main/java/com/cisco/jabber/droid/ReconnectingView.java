/*
 * Banner view that inflates the reconnect bar layout and shows a status line, optionally with a
 * tappable error part. showMessage renders "status errorMessage" with errorMessage as a colored
 * clickable span. showResText and showMessageIfAllowed first check the conversation typing state
 * and change nothing while another user is typing or typing-calling. hide only sets GONE.
 */
package com.cisco.jabber.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import app.compat.ViewUtils;
import app.ui.links.ColoredLinkSpan;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;

public class ReconnectingView extends FrameLayout {
    private TextView messageView;

    public ReconnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_base_imp_reconnect_bar, this);
        messageView = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.reconnect_text_view);
        // Set after inflation and after the superclass constructor, so this id replaces any id
        // given in the XML attributes.
        setId(R.id.reconnecting_container_ll);
    }

    public final void hide() {
        setVisibility(GONE);
    }

    public void showMessage(final String status, final String errorMessage, OnClickListener listener) {
        setVisibility(VISIBLE);

        ColoredLinkSpan clickableSpan = new ColoredLinkSpan(Color.rgb(245, 166, 35)) {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }
        };

        final String fullMessage = status + " " + errorMessage;
        // The span covers exactly errorMessage: the start skips the status and the space, and the
        // end equals fullMessage's length. For example, "Offline" and "Retry" give "Offline Retry"
        // with the span running from 8 to 13.
        final int setLinkStartIndex = status.length() + 1;
        JabberUtils.setClickableSpanText(messageView, clickableSpan, fullMessage,
                setLinkStartIndex, (status + errorMessage).length() + 1);
        // When checkAppStatus is true, the whole text view triggers the listener. Otherwise only
        // the span does, and the view itself is made non-clickable.
        if(JabberUtils.checkAppStatus(getContext())) {
            messageView.setOnClickListener(listener);
        } else {
            messageView.setOnClickListener(null);
            messageView.setClickable(false);
        }
    }

    public final void showResText(@StringRes int resId) {
        boolean isOtherUserTyping = JcfServiceManager.getInstance().getConversationServiceManager().getTypingState().isOtherUserTyping();
        boolean isOtherUserTypingCalling = JcfServiceManager.getInstance().getConversationServiceManager().getTypingState().isOtherUserTypingCalling();
        // Neither visibility nor text changes on this path, so whatever was shown or hidden before
        // stays as it was.
        if(isOtherUserTyping || isOtherUserTypingCalling) {
            // prevent update the message bar while other people typing and do not hide it
        } else {
            setVisibility(VISIBLE);
            messageView.setText(getResources().getString(resId));
        }
    }

    public final void showMessageIfAllowed(final String status, final String errorMessage, OnClickListener listener) {
        boolean isOtherUserTyping = JcfServiceManager.getInstance().getConversationServiceManager().getTypingState().isOtherUserTyping();
        boolean isOtherUserTypingCalling = JcfServiceManager.getInstance().getConversationServiceManager().getTypingState().isOtherUserTypingCalling();
        if(isOtherUserTyping || isOtherUserTypingCalling) {
            // prevent update the message bar while other people typing and do not hide it
        } else {
            setVisibility(VISIBLE);
            showMessage(status,errorMessage, listener);
        }
    }
}
