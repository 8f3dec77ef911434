/*
 * Hosts the room search screen. After inflating a layout that contains PChatSearchFragment, it
 * puts a search view into the action bar and wires its text changes to that fragment. The edit
 * text gets focus at once. Both lookups come after setContentView, since the fragment comes from
 * that layout.
 */
package com.cisco.jabber.im.pchat.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import app.startup.HalfDisplayActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.SearchView;

public class PChatSearchActivity extends HalfDisplayActivity {
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.pchat_search_activity);
        PChatSearchFragment sf = (PChatSearchFragment) getSupportFragmentManager().findFragmentById(R.id.pchat_search_fragment);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setCustomView(R.layout.search_view_in_action_bar);
            ab.setDisplayShowCustomEnabled(true);
        }
        SearchView sv = (SearchView) getSupportFragmentManager().findFragmentById(R.id.search_view_in_action_bar);
        sv.setHintText(getString(R.string.search_pchat_rooms));
        sv.setTextChangeListener(sf);
        sv.getEditText().requestFocus();
    }

    @Override
    public void setContentView(View content, ViewGroup.LayoutParams params) {
        super.setContentView(content, params);
    }
}
