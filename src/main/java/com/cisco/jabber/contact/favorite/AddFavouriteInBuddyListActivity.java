/*
 * Shows a FavoriteSelectFragment in the content frame of a half-display activity with the up
 * button enabled. The fragment is added only when there is no saved state, because after
 * recreation the fragment manager brings back the one already shown.
 */
package com.cisco.jabber.contact.favorite;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;
import app.favorites.FavoriteSelectFragment;

public class AddFavouriteInBuddyListActivity extends HalfDisplayActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.frame_content);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Fragment selectContactFragment = new FavoriteSelectFragment();
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            tran.replace(R.id.content_frame, selectContactFragment);
            // commitAllowingStateLoss lets the transaction run even after state has been saved,
            // and the change is lost if the activity is then killed.
            tran.commitAllowingStateLoss();
        }
    }
}
