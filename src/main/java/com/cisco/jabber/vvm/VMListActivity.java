/*
 * Shows the voicemail list and carries out the navigation requests from its fragments. When the
 * layout has a detail_frame, detail fragments are swapped in and out of that frame in place.
 * Otherwise forward navigation starts the given activity with the arguments as extras.
 */
package com.cisco.jabber.vvm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.BaseJabberActivity;

public class VMListActivity extends BaseJabberActivity implements BaseFragment.NavigationListener {
    @Override
    public void onNavigate(Bundle args, Class<? extends Fragment> fragmentClass, Class<? extends Activity> activityClass) {
        // Whether the inflated layout contains detail_frame decides between in-place detail and
        // launching an activity. args being null means backward navigation.
        if (this.findViewById(R.id.detail_frame) != null) {
            if (args != null) {
                // navigate forward, if detail frame exists, we show details fragment
                Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.detail_frame, fragment).commitAllowingStateLoss();
            } else {
                // navigate backward, if detail frame exists, we remove details fragment
                Fragment existing = getSupportFragmentManager().findFragmentById(R.id.detail_frame);
                if (existing != null) {
                    getSupportFragmentManager().beginTransaction().remove(existing).commitAllowingStateLoss();
                }
            }
        } else {
            // only launch activity for showing details
            if (args != null) {
                // In this branch a backward request (null args) does nothing, since there is no
                // detail frame to clear.
                Intent intent = new Intent(VMListActivity.this, activityClass);
                intent.putExtras(args);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onMAMCreate(@Nullable Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_synergy_setting);

        // Added only on first creation; after recreation the fragment manager restores the list
        // fragment itself.
        if (savedInstanceState == null) {
            VMListFragment vmList = new VMListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, vmList)
                    .commitAllowingStateLoss();
        }
    }
}
