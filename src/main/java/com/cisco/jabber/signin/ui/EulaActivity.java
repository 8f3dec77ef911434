/*
 * Shows the license agreement screen with the app version. The accept button stores the current
 * app version as the accepted EULA version, then starts the launcher and finishes. Each time the
 * activity starts, it shows an info dialog if the build is 32-bit only, the device supports arm64
 * and the configuration asks for that alert.
 */
package com.cisco.jabber.signin.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseActivity;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.startup.DialogUtils;

public class EulaActivity extends BaseActivity {
    /**
     * Declared but not read or written by any method here.
     */
    private boolean eulaAccepted = false;

    private void showAppVersion() {
        String title = getString(R.string.settings_about_version);
        // The localized version label and the app version are joined with one space, e.g. the
        // label, a space, then the value from getAppVersion().
        String version = title + " " + JabberUtils.getAppVersion();

        TextView textView = (TextView) findViewById(R.id.eula_version_num);
        textView.setText(version);
    }

    protected void acceptEula() {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "doAcceptEula", null);

        // The setting records the app version at the time of acceptance, not a fixed agreement
        // number.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                .setEulaVersion(JabberUtils.getAppVersion());

        Navigator.startJabberLauncher(this);
        // Finishing after starting the launcher keeps the EULA screen off the back stack.
        finish();
    }

    public void showArchMismatchDialog() {
        String title = getString(R.string.info);
        String msg = getString(R.string.application_arch_unmatch_alert_message);

        Dialog dialog = DialogUtils.showMessage(this, title, msg);
        // Taps outside the dialog do not dismiss it, so the user has to respond to it.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);

        findViewById(R.id.settings_eula_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptEula();
            }
        });

        showAppVersion();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check archMismatch, and notify user in eula page
        if (JabberUtils.is32BitOnlyBuild()
                && JabberUtils.isArm64Supported()
                && JcfServiceManager.getInstance().getConfigManager().getImDelegate().isShow32BitAppAlert()) {
            // Because this runs in onStart, the dialog can appear again each time the activity
            // returns to the foreground while the conditions hold.
            showArchMismatchDialog();
        }
    }
}
