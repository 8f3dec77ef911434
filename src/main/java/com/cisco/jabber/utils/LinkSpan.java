package com.cisco.jabber.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A link in text that runs the given action when tapped, drawn in the link color without
 * underline.
 */
public class LinkSpan extends ClickableSpan {

    private final int color;
    private final Function0<Unit> onClick;

    public LinkSpan(Context context, Function0<Unit> onClick) {
        this.color = context.getResources().getColor(com.cisco.im.intune.R.color.link_color, context.getTheme());
        this.onClick = onClick;
    }

    @Override
    public void onClick(@NonNull View widget) {
        onClick.invoke();
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
