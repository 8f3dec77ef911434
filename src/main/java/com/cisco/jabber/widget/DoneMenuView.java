/*
 * A menu action view that inflates the done layout into itself and passes enabling and click
 * handling to its done_text child, so the frame itself never gets the listener. Each of the three
 * constructors runs the same init, and @Keep holds the class through code shrinking.
 */
package com.cisco.jabber.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.cisco.im.intune.R;

@Keep
public class DoneMenuView extends FrameLayout
{
    @SuppressWarnings("unused")
    public DoneMenuView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("unused")
    public DoneMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
    public DoneMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_done, this);
        // Width wraps the inflated content and height fills the parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        findViewById(R.id.done_text).setEnabled(b);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Not calling super leaves the frame with no listener; only done_text reacts to taps.
        findViewById(R.id.done_text).setOnClickListener(onClickListener);
    }
}
