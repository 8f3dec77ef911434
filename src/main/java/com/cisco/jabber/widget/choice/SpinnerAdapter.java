/*
 * Makes a spinner whose closed view always shows one shared label, not the chosen entry, and whose
 * drop-down rows are enabled or disabled by a mode. setLabelAndMode stores both and calls
 * notifyDataSetChanged so the spinner redraws. getView writes the label into each collapsed view,
 * and getDropDownView uses the mode to disable row 0 or row 1.
 */
package com.cisco.jabber.widget.choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cisco.jabber.utils.Logger;

public class SpinnerAdapter extends ArrayAdapter<CharSequence> {
    private final LayoutInflater inflater;
    private final int layoutResId;
    private String label;
    private SpinnerMode mode;

    public enum SpinnerMode {
        ALL_DISABLE,
        UN_DISABLE,
        ENABLE
    }

    public SpinnerAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
        this.layoutResId = resource;
    }

    public void setLabelAndMode(String label, SpinnerMode mode) {
        this.label = label;
        this.mode = mode;
        this.notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Before setLabelAndMode is first called, mode is null, so every row stays enabled; with
        // UN_DISABLE, row 0 stays enabled and row 1 is disabled.
        if (mode == SpinnerMode.ALL_DISABLE && position == 0) {
            view.setEnabled(false);
        } else if (mode == SpinnerMode.UN_DISABLE && position == 1) {
            view.setEnabled(false);
        } else {
            view.setEnabled(true);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        TextView textView;
        try {
            textView = (TextView) convertView.findViewById(android.R.id.text1);

        } catch (ClassCastException e) {
            Logger.error(Logger.LoggerModule.JABBER, SpinnerAdapter.class, "getView", "ClassCastException : %s", e);
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }
        // The position is ignored here, so every collapsed view shows the same label whichever
        // entry is chosen.
        textView.setText(label);
        return convertView;
    }
}
