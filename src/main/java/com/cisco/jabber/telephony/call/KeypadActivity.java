/*
 * Hosts a KeypadFragment in a half-display activity and fades out when it finishes.
 */
package com.cisco.jabber.telephony.call;

import android.os.Bundle;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

import keypad.KeypadFragment;

public class KeypadActivity extends HalfDisplayActivity {
    @Override
    public void finish() {
        super.finish();
        // Called after finish so it applies to the closing transition; 0 means the activity
        // underneath gets no enter animation.
        overridePendingTransition(0, R.anim.kaypad_activity_fade_out);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.frame_content);

        // On recreation the fragment manager restores the existing keypad fragment, and replacing
        // it here would discard that restored instance.
        if (savedInstanceState == null) {
            KeypadFragment fragment = new KeypadFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
        setUsesActionMode(true);
    }
}
