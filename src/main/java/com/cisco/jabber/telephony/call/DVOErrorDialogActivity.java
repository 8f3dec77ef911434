/*
 * Shows the DVO error layout with two buttons. Cancel just closes the screen; the settings button
 * logs the click, opens the calling-options settings page and then closes, so returning from
 * settings does not land back on the error.
 */
package com.cisco.jabber.telephony.call;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.startup.TapjackProtectedActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.Logger;

public class DVOErrorDialogActivity extends TapjackProtectedActivity {
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.call_dvo_error);

        Button cancelBtn = findViewById(R.id.dvo_error_bt_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button settingBtn = findViewById(R.id.dvo_error_bt_setting);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "DVOErrorDialogActivity", "dvoErrorSetting", "[Jabber].[UI_ACTION].[CLICK]");
                SettingsActivity.start(DVOErrorDialogActivity.this, SettingId.calling_options_settings);
                finish();
            }
        });
    }
}
