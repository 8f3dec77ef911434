/*
 * Shows a rating prompt with three buttons. Any click first marks the app as rated, so the
 * prompt's outcome is recorded whichever button is chosen. button2 sends a telemetry event and
 * closes. button1 sends one, opens the app's store page and closes. button3 sends one and starts a
 * problem report, leaving the dialog open.
 */
package com.cisco.jabber.telephony.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.prt.ReportUtil;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.Logger;

import telemetry.TelemetryReporter;

/**
 * Rate app dialog
 */
public class RateAppActivity extends DialogActivity {

    private void openRatingPage() {
        IntentUtils.openPlayStore(this, "com.cisco.im.intune");
    }

    @Override
    public void onClick(View v) {
        // Runs before the id checks, so even a click on an unmatched view marks the app as rated.
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markAppRated();
        if (v.getId() == android.R.id.button2) {
            TelemetryReporter.sendEvent(getString(R.string.rate_app_negative_telemetry_string));
            Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "RateAppActivity", "RateCancel", "[Jabber].[UI_ACTION].[CLICK]");
            finish();
        } else if (v.getId() == android.R.id.button1) {
            TelemetryReporter.sendEvent(getString(R.string.rate_app_positive_telemetry_string));
            Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "RateAppActivity", "RateOK", "[Jabber].[UI_ACTION].[CLICK]");
            openRatingPage();
            finish();
        } else if (v.getId() == android.R.id.button3) {
            Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "RateAppActivity", "RateFeedback", "[Jabber].[UI_ACTION].[CLICK]");
            TelemetryReporter.sendEvent(getString(R.string.rate_app_neutral_telemetry_string));
            // The dialog is not finished here; it closes only if a later startActivity call
            // carries ACTION_SEND_MULTIPLE.
            ReportUtil.report(this);
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setTitle(R.string.rate_app_title);
        setDialogMessage(R.string.rate_app_msg);
        setPositiveButtonText(R.string.rate_app_positive);
        setNegativeButtonText(R.string.rate_app_negative);
        setNeutralButtonText(R.string.rate_app_neutral);
    }

    @Override
    public void startActivity(Intent intent) {
        // The activity is started first; finish only runs once that call has returned.
        super.startActivity(intent);

        // Close the dialog once a multi-file share has been started.
        String action = intent.getAction();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            finish();
        }
    }
}
