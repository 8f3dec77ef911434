/*
 * Hosts an AddContactFragment in a half-display activity and hands it an optional search string
 * carried in the KEY_S_CONTACT_URI extra. start launches the activity, and createIntent builds the
 * same intent for callers that start it themselves. On first creation, onMAMCreate turns the extra
 * into fragment arguments. When a later intent arrives, onMAMNewIntent passes its extra straight
 * to the fragment already on screen.
 */
package com.cisco.jabber.contact.contactsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;

import app.group.AddContactFragment;
import app.startup.HalfDisplayActivity;

public class AddContactActivity extends HalfDisplayActivity {

    public static void start(Context context, String key) {
        Intent i = new Intent(context, AddContactActivity.class);
        i.putExtra("KEY_S_CONTACT_URI", key);
        context.startActivity(i);
    }

    public static Intent createIntent(Context context, String key) {
        Intent i = new Intent(context, AddContactActivity.class);
        i.putExtra("KEY_S_CONTACT_URI", key);
        return i;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.frame_content);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment itself, so a new one is built
        // only when there is no saved state.
        if (savedInstanceState == null) {
            Fragment selectContactFragment = new AddContactFragment();
            String text = getIntent().getStringExtra("KEY_S_CONTACT_URI");
            // Arguments are set only when the extra exists, so a launch without search text leaves
            // the fragment with no arguments at all.
            if (text != null) {
                Bundle b = new Bundle();
                b.putString("KEY_S_CONTACT_URI", text);
                selectContactFragment.setArguments(b);
            }
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            tran.replace(R.id.content_frame, selectContactFragment);
            tran.commitAllowingStateLoss();
        }
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        String key = intent.getStringExtra("KEY_S_CONTACT_URI");
        // The cast relies on onMAMCreate having put an AddContactFragment in the content frame,
        // and a null key is still passed on to setSearchText.
        AddContactFragment fr = (AddContactFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fr != null) {
            fr.setSearchText(key);
        }
    }
}
