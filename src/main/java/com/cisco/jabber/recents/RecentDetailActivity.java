/*
 * Hosts a RecentDetailFragment over the whole window (android.R.id.content) and passes it the
 * intent extras as its arguments.
 */
package com.cisco.jabber.recents;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.recent.RecentDetailFragment;

import com.cisco.jabber.app.BaseJabberActivity;

/**
 * Shows one call history entry full screen (phones); the entry comes in the intent extras, which
 * are handed to RecentDetailFragment as its arguments.
 */
public class RecentDetailActivity extends BaseJabberActivity {
    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            RecentDetailFragment fragment = new RecentDetailFragment();
            // getExtras may return null, in which case the fragment gets no arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
