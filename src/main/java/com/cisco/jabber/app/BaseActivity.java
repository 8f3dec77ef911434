/*
 * A base activity whose create hook only passes through to its superclass.
 */
package com.cisco.jabber.app;

import android.os.Bundle;

public abstract class BaseActivity extends app.startup.BaseActivity {

  @Override
  public void onMAMCreate(Bundle savedInstanceState) {
    super.onMAMCreate(savedInstanceState);
  }
}
