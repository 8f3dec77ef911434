/*
 * Half-display activity hosting PChatAllRoomsFragment in a generic content frame. The fragment is
 * added only when there is no saved state, because the fragment manager restores it otherwise.
 * commitAllowingStateLoss lets the commit go ahead even if state was already saved.
 */
package com.cisco.jabber.im.pchat.ui;

import android.os.Bundle;

import app.startup.HalfDisplayActivity;

import com.cisco.im.intune.R;

public class PChatAllRoomsActivity extends HalfDisplayActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.frame_content);
        if (savedInstanceState == null) {
            PChatAllRoomsFragment fragment = new PChatAllRoomsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
