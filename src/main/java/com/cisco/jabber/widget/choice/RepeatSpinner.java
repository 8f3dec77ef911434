package com.cisco.jabber.widget.choice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that reports a selection also when the item picked is the one already selected, so
 * picking "select all" twice acts twice.
 */
public class RepeatSpinner extends AppCompatSpinner {
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public RepeatSpinner(Context context) {
        super(context);
    }

    public RepeatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RepeatSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        itemSelectedListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same) {
            reportSameSelection(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (same) {
            reportSameSelection(position);
        }
    }

    /** The framework stays silent when the selection does not change; tell the listener anyway. */
    private void reportSameSelection(int position) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
