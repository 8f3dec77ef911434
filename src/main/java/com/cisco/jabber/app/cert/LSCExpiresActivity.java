/*
 * Shows the certificate carried in the intent's "certificate" extra through a CertInfoFragment,
 * and closes only when the OK button is tapped.
 */
package com.cisco.jabber.app.cert;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseActivity;
import com.cisco.jabber.utils.Logger;

public class LSCExpiresActivity extends BaseActivity implements View.OnClickListener {

  @Override
  public void onMAMCreate(Bundle savedInstanceState) {
    super.onMAMCreate(savedInstanceState);

    Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onCreate", null);

    setContentView(R.layout.activity_lsc_expired);

    Button ok = (Button) findViewById(R.id.bt_ok);
    ok.setOnClickListener(this);

    // Touching outside does not dismiss it; only the button finishes it.
    setFinishOnTouchOutside(false);

    // Added only on first creation; after recreation the fragment manager restores the existing
    // fragment, so no duplicate is added.
    if (savedInstanceState == null) {
      Fragment fragment = new CertInfoFragment();
      Bundle args = new Bundle();
      // Forwarded unchanged; if absent, the fragment shows an empty layout and logs.
      args.putSerializable("certificate", getIntent().getSerializableExtra("certificate"));
      fragment.setArguments(args);

      getSupportFragmentManager().beginTransaction()
      .replace(R.id.cert_info, fragment).commit();
    }
  }

  @Override
  public void onClick(View view) {
    finish();
  }
}
