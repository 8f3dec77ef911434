/*
 * Handles dial intents from other apps that use the tel, ciscotel or sip scheme. The number is
 * extracted on create or on a new intent, and onStart then places the call through CallLauncher if
 * telephony is enabled. onStart finishes the activity in every case, so it has no lasting screen.
 * A permission result with request code 16 places the call when PermissionUtils.allGranted accepts
 * the results, and otherwise shows a warning toast.
 */
package com.cisco.jabber.telephony.call;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;
import com.microsoft.intune.mam.client.app.MAMAppCompatActivity;

import app.startup.ToastHelper;

public class ExternalCallActivity extends MAMAppCompatActivity {
    private String phoneNumber;

    private void handleDialIntent(Intent intent) {
        String scheme = intent.getScheme();
        // For intents with a missing or foreign scheme, phoneNumber keeps its previous value,
        // which is null on first launch.
        if (TextUtils.isEmpty(scheme)) {
            return;
        }
        if (!scheme.equals("tel") && !scheme.equals("ciscotel") && !scheme.equals("sip")) {
            return;
        }

        // The platform extraction is tried first; the data-string fallback below only runs when it
        // yields nothing.
        phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
        if (TextUtils.isEmpty(phoneNumber)) {
            // Fall back to taking the number directly from the data string,
            // e.g. "tel:+1-234-567-8901" becomes "+1-234-567-8901"
            if (intent.getDataString() != null) {
                phoneNumber = intent.getDataString().substring(scheme.length() + 1);
            }
        }
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "tel cross launch", "number = %s", phoneNumber);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.frame_content);

        Intent intent = getIntent();
        if (intent != null) {
            handleDialIntent(intent);
        }
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls see this dial request rather
        // than the launching one.
        setIntent(intent);
        handleDialIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Results for any request code other than 16 are ignored.
        if (requestCode != 16) {
            return;
        }

        if (PermissionUtils.allGranted(grantResults)) {
            CallLauncher.placeCall(this, phoneNumber);
        } else {
            Toast toast = ToastHelper.makeWarningToastFromText(this, getText(R.string.call_unable_to_make_call_native_permission_not_grant), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                CallLauncher.callNumber(this, phoneNumber);
            }
        }
        // The activity finishes whether or not a call was started, including when telephony is
        // disabled or no number was found.
        finish();
    }
}
