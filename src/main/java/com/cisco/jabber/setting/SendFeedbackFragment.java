/*
 * Shows the feedback settings: a switch that reads and writes the telemetry flag through
 * SettingsDelegate, and a survey row that opens the feedback URL as a web page. The delegate is
 * fetched in onCreateView before either setup runs, because the switch takes its initial state
 * from it.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.widget.SwitchCompatView;

public class SendFeedbackFragment extends BaseSettingFragment {
    private SettingsDelegate settingsDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_settings_sendfeedback, container, false);
        settingsDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        setTitleRes(R.string.setting_about_send_feedback);

        setupUserDataSwitch(rootView);
        setupSurveyButton(rootView);

        return rootView;
    }

    private void setupUserDataSwitch(View view) {
        SwitchCompatView switchUserDataSharing = (SwitchCompatView) view.findViewById(R.id.settings_userdata_switch);
        // The switch gets its state and listener even when it is hidden below.
        switchUserDataSharing.setChecked(settingsDelegate.isTelemetryEnabled());
        switchUserDataSharing.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(View v, boolean isOn) {
                settingsDelegate.setTelemetryEnabled(isOn);
            }

        });
        // Hidden in restricted mode or when the config does not allow telemetry; the stored flag
        // itself is left unchanged.
        if (ChatUtils.isRestrictedMode() || !settingsDelegate.isTelemetryAllowed()) {
            switchUserDataSharing.setVisibility(View.GONE);
        }
    }

    private void setupSurveyButton(View view) {
        view.findViewById(R.id.settings_survey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the feedback URL string and the survey title resource to the base class's
                // pushWebpage.
                pushWebpage(getString(R.string.feedback_url), R.string.setting_about_survey);
            }
        });
    }
}
