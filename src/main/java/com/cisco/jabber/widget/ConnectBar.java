/*
 * A status bar view whose text can be plain, a string resource or a clickable link, and whose
 * header switches between two children. The binding field inflates the bar's layout into this view
 * as soon as the instance is built, before the constructor body reads the optional text attribute.
 * Every text setter makes the bar visible, and hide makes it GONE. The connected flag is set only
 * by showProgress and cleared by hide and hideProgress.
 */
package com.cisco.jabber.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import app.ui.binding.ConnectBarBinding;
import app.ui.links.ColoredLinkSpan;

import com.cisco.jabber.utils.JabberUtils;

import com.cisco.im.intune.R;

public class ConnectBar extends LinearLayout {

    private boolean connected;
    private final ConnectBarBinding binding = ConnectBarBinding.inflate(LayoutInflater.from(getContext()),this,true);

    public ConnectBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConnectBar, 0, 0);
        // Index 0 is the first attribute of the ConnectBar styleable. When present, its text is
        // shown at once, which also makes the bar visible.
        if (a.hasValue(0)) {
            setConnectText(a.getString(0));
        }
        a.recycle();
    }

    public void setConnectText(String text) {
        setVisibility(View.VISIBLE);
        binding.connectbarText.setText(text);
    }

    public void setConnectText(@StringRes int resId) {
        setVisibility(View.VISIBLE);
        binding.connectbarText.setText(resId);
    }

    public boolean isConnected() {
        return connected;
    }

    public void showActionText(final String action, final String description, final View.OnClickListener listener) {
        setVisibility(View.VISIBLE);
        ColoredLinkSpan link = new ColoredLinkSpan(Color.rgb(245,166,35)) {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }
        };
        // The text is the action, a space, then the description, and the span runs from just after
        // the space to the end. Example: action "Retry" and description "now" give "Retry now",
        // with the link on characters 6 to 9, the word "now".
        JabberUtils.setClickableSpanText(binding.connectbarText, link, action + " " + description, action.length() + 1, (action + description).length() + 1);
        // Whole-text clicks reach the listener only when checkAppStatus passes; otherwise they are
        // cleared and the text view is made unclickable. The span's onClick still calls the
        // listener either way.
        if(JabberUtils.checkAppStatus(getContext())){
            binding.connectbarText.setOnClickListener(listener);
        }else{
            binding.connectbarText.setOnClickListener(null);
            binding.connectbarText.setClickable(false);
        }
    }

    public void showTaggedActionText(final String action, final String description, final String tag, final View.OnClickListener listener) {
        // The tag lands on the same text view that both click paths hand to the listener.
        binding.connectbarText.setTag(tag);
        showActionText(action, description, listener);
    }

    public void hide() {
        setVisibility(View.GONE);
        connected = false;
    }

    public void showProgress() {
        // The header shows child 1 while connected is true; hideProgress returns it to child 0.
        binding.connectbarHeader.setDisplayedChild(1);
        connected = true;
    }

    public void hideProgress() {
        binding.connectbarHeader.setDisplayedChild(0);
        connected = false;
    }

    public TextView getReconnectText() {
        return binding.connectbarText;
    }
}
