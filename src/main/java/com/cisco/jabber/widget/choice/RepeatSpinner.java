/*
 * A spinner with a second listener that hears every setSelection call. Both overloads pass the
 * position to reportSelection after the base class has moved the selection, so the listener sees
 * the new selected view and id even when the position did not change.
 */
package com.cisco.jabber.widget.choice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that reports each item the user picks, also when it is the one already selected, so
 * picking "select all" twice acts twice. The first selection the spinner makes by itself when it
 * is laid out is not reported: it is no pick.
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
    }

    /** The drop-down hands the user's pick over here. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Programmatic calls report too: setSelection(2) while item 2 is already selected still
        // calls this listener with 2, where the standard item-selected listener stays silent.
        reportSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        reportSelection(position);
    }

    private void reportSelection(int position) {
        if (itemSelectedListener != null) {
            // getSelectedView can be null before the spinner has laid out its children.
            itemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
