/*
 * Shows signing-out progress and, on a fresh create only, hands the sign-out to a new
 * SignOutController; back is swallowed so the screen cannot be left meanwhile.
 */
package com.cisco.jabber.app;

import android.os.Bundle;

import com.cisco.im.intune.R;

/**
 * Signs out when the drawer could neither ask nor sign out at once (the services were not ready):
 * it shows the signing-out progress on its own screen while the sign-out runs. The controller
 * then moves on to the sign-in screen.
 */
public class SignOutActivity extends BaseActivity {
    private SignOutController signOutController;

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        startLoading(R.string.signing_out);
        // A recreated activity shows progress but starts no second sign-out, and its controller
        // field stays null.
        if (savedInstanceState == null) {
            signOutController = new SignOutController(this);
            signOutController.handleSignOutRequest(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Stays until the sign-out has finished.
    }
}
