/*
 * Full activity titled with the mention-me string that hosts a MentionFragment in a generic
 * content frame. The fragment is created only when there is no saved state, because the fragment
 * manager restores it after recreation.
 */
package com.cisco.jabber.im.pchat.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.chat.ui.MentionFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;

public class MyMentionActivity extends BaseJabberActivity {

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setTitle(R.string.mention_me);
        setContentView(R.layout.frame_content);
        if (savedInstanceState == null) {
            MentionFragment mentionFragment = new MentionFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mentionFragment).commitAllowingStateLoss();
        }
    }
}
