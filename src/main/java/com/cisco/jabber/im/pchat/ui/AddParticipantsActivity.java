/*
 * Half-display activity whose only work on creation, after the base class setup, is inflating the
 * start-chat layout.
 */
package com.cisco.jabber.im.pchat.ui;

import android.os.Bundle;

import app.startup.HalfDisplayActivity;

import com.cisco.im.intune.R;

public class AddParticipantsActivity extends HalfDisplayActivity {

  @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_start_chat);
    }
}
