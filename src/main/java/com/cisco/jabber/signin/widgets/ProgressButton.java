package com.cisco.jabber.signin.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;

import app.ui.binding.WidgetProgressButtonBinding;

/**
 * A button that can switch to a loading state: the button is hidden and a spinner with a short
 * text ("Signing in...") takes its place until loading ends.
 */
public class ProgressButton extends FrameLayout {
    private final WidgetProgressButtonBinding binding;
    private boolean loading;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        binding = WidgetProgressButtonBinding.inflate(LayoutInflater.from(context), this);
        if (attrs != null) {
            // The button's word, when the layout gives one (android:text).
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
            binding.button.setText(a.getText(0));
            a.recycle();
        }
        showLoading(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        binding.button.setEnabled(enabled);
    }

    /** Clicks on the button are passed to this listener. */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener gets this view, so callers that switch on the view id see their own id.
        binding.button.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        showLoading(loading);
    }

    /** Same as setLoading. */
    public void showProgress(boolean shown) {
        setLoading(shown);
    }

    public void setLoadingText(@StringRes int textId) {
        binding.loadingText.setText(textId);
    }

    private void showLoading(boolean show) {
        binding.button.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        binding.progressSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
        binding.loadingText.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
