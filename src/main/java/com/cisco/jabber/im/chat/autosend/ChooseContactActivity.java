/*
 * Hosts a single ForwardConfirmActivity fragment in this half-display activity's content frame,
 * with an up arrow in the action bar.
 */
package com.cisco.jabber.im.chat.autosend;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

import app.teams.share.ForwardConfirmActivity;

public class ChooseContactActivity extends HalfDisplayActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.frame_content);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on a first launch; after recreation the fragment manager
        // restores the existing one, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            ForwardConfirmActivity fragment = new ForwardConfirmActivity();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commitAllowingStateLoss();
        }
    }
}
