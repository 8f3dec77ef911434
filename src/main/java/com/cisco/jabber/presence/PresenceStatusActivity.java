/*
 * Half-screen activity that hosts the presence status fragment in the frame_content layout.
 * start() launches it with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing instance
 * forward.
 */
package com.cisco.jabber.presence;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;

import app.startup.HalfDisplayActivity;

public class PresenceStatusActivity extends HalfDisplayActivity {

  public static void start(Activity activity) {
    Intent newActivity = new Intent(activity, PresenceStatusActivity.class);
    newActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    ContextCompat.startActivity(activity, newActivity, null);
  }

  @Override
  public void onMAMCreate(final Bundle savedInstanceState) {
    super.onMAMCreate(savedInstanceState);
    setContentView(R.layout.frame_content);
    Fragment presenceStatusFragment;

    // The fragment is added only on a fresh create; on recreation the fragment manager restores
    // the existing one, and adding another would duplicate it.
    if (savedInstanceState == null) {
      presenceStatusFragment = new PresenceStatusFragment();
      if (getIntent() != null && getIntent().getAction() != null) {
        Bundle bundle = new Bundle();
        // The fragment reads the launching intent's action under the key "ACTION".
        bundle.putString("ACTION", getIntent().getAction());
        presenceStatusFragment.setArguments(bundle);
      }
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.content_frame, presenceStatusFragment)
          .commitAllowingStateLoss();
    }
    setUsesActionMode(true);
  }
}
