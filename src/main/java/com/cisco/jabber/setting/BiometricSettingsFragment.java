/*
 * Shows the biometric unlock switch on the privacy settings screen and keeps it in step with the
 * stored setting. Turning the switch off disables biometrics at once. Turning it on starts an
 * enrollment flow through an activity result launcher, and only a RESULT_OK reply in
 * onEnrollResult checks the switch and stores the setting.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.jcf.systemservicemodule.LocalAuthenticationState;
import com.cisco.jabber.widget.SwitchCompatView;

public class BiometricSettingsFragment extends BaseSettingFragment {
    private SwitchCompatView fingerprintSwitch;
    /**
     * Created as a field initializer, so the launcher already exists when the first click starts
     * enrollment.
     */
    private final ActivityResultLauncher<Intent> enrollLauncher = registerActivityResult(this::onEnrollResult);

    private void initSwitch(View view) {
        fingerprintSwitch = view.findViewById(R.id.settings_fingerprint_switch);

        // The switch starts checked only when the local authentication state is ON and biometrics
        // are enabled in the delegate; either one alone leaves it unchecked.
        boolean fingerprintEnabled = BiometricDelegate.getLocalAuthenticationState().equals(LocalAuthenticationState.ON) && BiometricDelegate.getInstance().isBiometricEnabled();
        fingerprintSwitch.setChecked(fingerprintEnabled);
        fingerprintSwitch.setOnClickListener(view1 -> onSwitchClicked(view1));
    }

    private void onSwitchClicked(View v) {
        if (fingerprintSwitch.isChecked()) {
            BiometricDelegate.getInstance().setBiometricEnabled(false);
            fingerprintSwitch.setChecked(false);
        } else {
            // The delegate gets this fragment and the launcher's launch method as its callback for
            // starting the enrollment intent. The switch is not checked here; onEnrollResult does
            // that.
            BiometricDelegate.getInstance().startEnrollment(this, enrollLauncher::launch);
        }
    }

    private void onEnrollResult(ActivityResult result) {
        // A cancelled result leaves both the switch and the stored setting unchanged. The prompt
        // reports success with RESULT_OK alone, without data.
        if (result.getResultCode() == Activity.RESULT_OK) {
            fingerprintSwitch.setChecked(true);
            BiometricDelegate.getInstance().setBiometricEnabled(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The privacy settings layout holds the switch, so initSwitch must run on this inflated
        // view before it is returned.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_settings_privacy, container, false);
        setTitleRes(R.string.setting_privacy);

        initSwitch(layout);

        return layout;
    }
}
