/*
 * Keeps its own list of the text watchers attached to it, alongside the framework's list.
 * addTextChangedListener creates the list on first use and appends to it, and
 * removeTextChangedListener drops a matching entry. Both methods then pass the watcher on to the
 * base class.
 */
package com.cisco.jabber.contact.profile;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

import app.ui.ThemedEditText;

public class ExtendedEditText extends ThemedEditText {
    private ArrayList<TextWatcher> textWatchers = null;

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {

        if (textWatchers == null) {
            textWatchers = new ArrayList<>();
        }

        textWatchers.add(watcher);

        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (textWatchers != null) {
            // indexOf combined with remove(int) drops only the first match, so a watcher added
            // twice stays listed once after one removal.
            int index = textWatchers.indexOf(watcher);
            if (index >= 0)
                textWatchers.remove(index);
        }
        super.removeTextChangedListener(watcher);
    }
}
