/*
 * Hosts a RoomInfoFragment for one persistent chat conversation in a half-display activity, and
 * finishes when an event bus StringHolder names that conversation. The id is read from the intent
 * in onMAMCreate, and the fragment receives all intent extras as its arguments. The fragment is
 * created only without saved state, because the fragment manager restores it otherwise.
 */
package com.cisco.jabber.im.pchat.ui;

import android.os.Bundle;
import android.text.TextUtils;

import app.chat.ui.RoomInfoFragment;
import app.startup.HalfDisplayActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.im.StringHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomInfoActivity extends HalfDisplayActivity {

    private String conversationId;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringHolder holder) {
        // TextUtils.equals treats two nulls as equal, so a null value matches when the intent had
        // no id extra.
        if (TextUtils.equals(holder.value, conversationId)) {
            finish();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_room_info);
        conversationId = getIntent().getStringExtra("KEY_PCHAT_CONVERSATION_ID");
        if (savedInstanceState == null) {
            RoomInfoFragment fragment = new RoomInfoFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }
    }
}
