/*
 * Builds a settings row by inflating its own binding into itself and routing every tap through one
 * row-level handler. The inner switch is made inert, so its checked state changes only through
 * setChecked and toggle. The handler either calls toggle or forwards the tap to the listener
 * stored by the overridden setOnClickListener. XML attributes are read once in the constructor,
 * and the title is kept in a field so that refreshTitle can apply it again.
 */
package com.cisco.jabber.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

import app.ui.binding.SwitchCompatBinding;

/**
 * A settings row: optional icon, title over an optional summary, and a switch at the end. A tap
 * anywhere on the row toggles the switch, unless a click listener was set: then the tap goes to
 * that listener only and the checked state is left to it. In XML the title comes from
 * android:text, the summary from android:summary and the initial state from android:checked.
 */
public class SwitchCompatView extends LinearLayout {

    /** Called whenever the checked state changes, from a tap or from setChecked/toggle. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }

    /**
     * The order matters, because the constructor reads these attributes by index: 0 is checked, 1
     * is text and 2 is summary.
     */
    private static final int[] ATTRS = {android.R.attr.checked, android.R.attr.text, android.R.attr.summary};

    private final SwitchCompatBinding binding;
    private CharSequence titleText;
    /**
     * Kept here instead of being passed to View, so the row's own handler stays installed.
     */
    private OnClickListener clickListener;

    public SwitchCompatView(Context context) {
        this(context, null);
    }

    public SwitchCompatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchCompatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        binding = SwitchCompatBinding.inflate(LayoutInflater.from(context), this);
        // The row takes the taps; the switch only shows the state.
        binding.switchCompat.setClickable(false);
        binding.switchCompat.setFocusable(false);
        // Installed once through super, because the overridden setOnClickListener only stores a
        // listener; when none is stored, as after setOnClickListener(null), a tap toggles the
        // switch.
        super.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(SwitchCompatView.this);
            } else {
                toggle();
            }
        });
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence title = a.getText(1);
            if (title != null) {
                setTitleText(title);
            }
            CharSequence summary = a.getText(2);
            if (summary != null) {
                setSummaryText(summary);
            }
            // This runs before any checked-change listener can exist, so applying the initial
            // state from XML reports nothing.
            binding.switchCompat.setChecked(a.getBoolean(0, false));
            a.recycle();
        }
    }

    public void setTitleText(@StringRes int resId) {
        setTitleText(getContext().getText(resId));
    }

    public void setTitleText(CharSequence title) {
        titleText = title;
        refreshTitle();
    }

    /** Shows the last title given again, e.g. after the row was recycled. */
    public void refreshTitle() {
        binding.title.setText(titleText);
        // The title also becomes the row's content description, so accessibility services read it
        // for the whole row.
        setContentDescription(titleText);
    }

    public void setSummaryText(@StringRes int resId) {
        setSummaryText(getContext().getText(resId));
    }

    public void setSummaryText(CharSequence summary) {
        binding.summary.setText(summary);
        // A null or empty summary is hidden so the title sits alone.
        binding.summary.setVisibility(summary == null || summary.length() == 0 ? GONE : VISIBLE);
    }

    public boolean isChecked() {
        return binding.switchCompat.isChecked();
    }

    public void setChecked(boolean checked) {
        // The switch calls its checked-change listener only when the value actually changes, so
        // setting the current value reports nothing.
        binding.switchCompat.setChecked(checked);
    }

    public void toggle() {
        setChecked(!isChecked());
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        if (listener == null) {
            binding.switchCompat.setOnCheckedChangeListener(null);
        } else {
            // The wrapper reports the row, not the inner switch, as the view.
            binding.switchCompat.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> listener.onCheckedChanged(SwitchCompatView.this, isChecked));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The children are disabled along with the row so they also draw in their disabled state.
        binding.switchCompat.setEnabled(enabled);
        binding.title.setEnabled(enabled);
        binding.summary.setEnabled(enabled);
    }
}
