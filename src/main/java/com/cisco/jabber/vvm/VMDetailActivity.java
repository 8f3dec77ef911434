/*
 * Shows the voicemail detail fragment full-screen, passing the launching intent's extras to it as
 * arguments. It sets the fragment's backPressed flag when the user leaves through the back key or
 * the home/up button.
 */
package com.cisco.jabber.vvm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;

public class VMDetailActivity extends BaseJabberActivity {
    /**
     * Either created on first launch or recovered from the fragment manager after recreation.
     */
    private VMDetailFragment detailFragment;

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Set before the superclass handles the key.
            detailFragment.backPressed = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setTitle(R.string.vvm_title_details);

        // After recreation the fragment manager restores the fragment, so it is looked up instead
        // of adding a second copy.
        if (savedInstanceState == null) {
            detailFragment = new VMDetailFragment();
            detailFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, detailFragment)
                    .commitAllowingStateLoss();
        } else {
            detailFragment = (VMDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        onContentChanged();
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        // Stored so later getIntent calls return the newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        super.onMAMNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            detailFragment.backPressed = true;
        }

        return super.onOptionsItemSelected(item);
    }
}
