/*
 * Shows a MentionListFragment in a half-display activity and finishes when an event bus
 * StringHolder carries this screen's conversation id. The fragment gets the activity's intent
 * extras as its arguments, so it reads the same conversation id extra.
 */
package com.cisco.jabber.im.pchat.ui;

import android.os.Bundle;
import android.text.TextUtils;

import app.chat.ui.MentionListFragment;
import app.startup.HalfDisplayActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.im.StringHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MentionListActivity extends HalfDisplayActivity {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StringHolder holder) {
        // TextUtils.equals treats two nulls as equal, so a null holder value also matches when the
        // intent has no conversation id extra.
        if (TextUtils.equals(holder.value, getIntent().getStringExtra("KEY_MENTION_CONVERSATION_ID"))) {
            finish();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_mention_list);
        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only when there is no saved state.
        if (savedInstanceState == null) {
            MentionListFragment fragment = new MentionListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
        }
    }
}
