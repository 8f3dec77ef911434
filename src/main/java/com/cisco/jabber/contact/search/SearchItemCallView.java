/*
 * Shows a row offering to call the text typed in search, and in teams mode to chat with it, when
 * that text is a dialable number or a domain email address and SIP URI dialling is enabled.
 * SearchActivity calls bindNumber on each query change; bindNumber sets the row's visibility,
 * enabled state and text, and keeps the number for the click handlers. Child views are looked up
 * in onFinishInflate, so both bindNumber and onClick depend on inflation having finished.
 */
package com.cisco.jabber.contact.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.legacy.widget.Space;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.CallStateListener;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;

import app.compat.ViewUtils;
import app.startup.ToastHelper;

@SuppressLint("Instantiatable")
public class SearchItemCallView extends FrameLayout implements View.OnClickListener {

    private String currentNumber;
    private TextView hintView;
    private TextView primaryText;
    private ImageView callButton;
    private ImageView chatButton;
    private Space spacer;

    public SearchItemCallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchItemCallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean isValidNumber(String number) {
        // Check the part of the string before the comma
        return JabberUtils.isValidSipUri(JabberUtils.stripAfterComma(number));
    }

    private void openChat(String number) {
        Bundle extras = new Bundle();
        // Convert email to contact if needed
        extras.putBoolean("KEY_CONVERT_EMAIL_TO_CONTACT", true);
        ChatUtils.startChatByUri(getContext(), number, extras);
    }

    @SuppressLint("NewApi")
    public void bindNumber(String number) {
        boolean callable = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled();
        int visibility = View.GONE;
        boolean enabled = false;
        String text;

        if (callable && (JabberUtils.isDialableNumber(number)
                || JabberUtils.isDomainEmailAddress(number))) {
            // A domain email address that fails SIP URI validation is shown visible but disabled,
            // with both buttons hidden and the invalid-address text.
            if (JabberUtils.isDomainEmailAddress(number) && !isValidNumber(number)) {
                // invalid address: show a disabled view with a hint
                callButton.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);
                text = getContext().getString(R.string.search_item_call_invalid);
                visibility = View.VISIBLE;
            } else {
                callButton.setVisibility(View.VISIBLE);
                // In teams mode an email address can also be chatted with, so the chat button and
                // the spacer replace the hint.
                if (ChatUtils.isTeamsMode() && JabberUtils.isDomainEmailAddress(number)) {
                    hintView.setVisibility(View.GONE);
                    chatButton.setVisibility(View.VISIBLE);
                    spacer.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.VISIBLE);
                    spacer.setVisibility(View.GONE);
                    chatButton.setVisibility(View.GONE);
                }
                text = number;
                visibility = View.VISIBLE;
                enabled = true;
            }
        } else {
            // Text that is neither dialable nor an email address, or any text while dialling is
            // off, hides the row; the row stays enabled and its text is cleared.
            text = null;
            enabled = true;
        }

        setVisibility(visibility);
        setEnabled(enabled);
        primaryText.setText(text);

        // Stored in every case, including when the row is hidden, so clicks always use the latest
        // bound text.
        currentNumber = number;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // An active call only shows a toast, a valid SIP URI while SIP dialling is off shows
            // the disabled dialog, and anything else is dialled through CallLauncher.
            case R.id.search_item_call_btn:
                // No call while another call is active.
                if (CallStateListener.isInCall()) {
                    ToastHelper.makeToastFromText(getContext(),
                            getContext().getText(R.string.call_unable_to_make_call_native_mobile_call_active), Toast.LENGTH_LONG)
                            .show();
                } else if (!JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isSipUriDiallingEnabled() && JabberUtils.isValidSipUri(currentNumber)) {
                    CallLauncher.showSipDisabledDialog(getContext());
                } else {
                    CallLauncher.callNumber(getContext(), currentNumber);
                }
                break;
            // Chat opens by URI with the flag that converts an email address to a contact.
            case R.id.search_item_chat_btn:
                openChat(currentNumber);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hintView = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.search_item_call_hint);
        primaryText = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.search_item_call_text);
        callButton = (ImageView) ViewUtils.requireViewByIdOrThrow(this, R.id.search_item_call_btn);
        chatButton = (ImageView) ViewUtils.requireViewByIdOrThrow(this, R.id.search_item_chat_btn);
        spacer = (Space) ViewUtils.requireViewByIdOrThrow(this, R.id.space);

        // Only the two buttons get click listeners; the row itself has none here.
        callButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
    }

}
