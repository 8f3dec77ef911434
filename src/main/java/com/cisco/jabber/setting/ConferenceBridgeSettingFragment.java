/*
 * Reuses the shared account form as the conference bridge screen. The username field holds the
 * bridge number, the password field holds the host PIN, the first server field holds the guest
 * PIN, and the second server field is hidden. A switch turns bridge conferencing on or off and
 * shows or hides the form. Submitting writes the changed values to the conversation manager and
 * masks the PINs again. While resumed, the fragment listens for telephony status and dims and
 * locks the form during an active call.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.PhoneConfigDelegate;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.widget.SwitchCompatView;

import app.compat.KeyboardUtils;
import app.conference.ConversationManager;
import app.startup.ToastHelper;

/**
 * An Edit View of conference account for EDIT
 */
public class ConferenceBridgeSettingFragment extends AccountSettingFragment
        implements TelephonyFeatureSet.TelephonyStatusListener {

    private ConversationManager conferenceSettings;
    private TelephonyController telephonyService;
    private TelephonyFeatureSet featureSet;
    /**
     * Fetched the same way as the base class's config. Here it is used only to check whether an
     * administrator has set the bridge number.
     */
    private PhoneConfigDelegate systemConfig;

    /**
     * Drops focus from all three visible fields after a submit, so no field is left in editing
     * with the freshly masked PIN.
     */
    private void clearPasswordFocus() {
        usernameInput.clearFocus();
        passwordInput.clearFocus();
        server1Input.clearFocus();
    }

    /**
     * Without a network connection it only shows a warning toast. Values are trimmed first, so a
     * PIN of only spaces is stored as empty. Example: a host PIN of 1234 is written and replaced
     * by the mask. An untouched host field still holds the mask, so it is skipped and masked
     * again. An emptied guest field writes an empty PIN and stays empty.
     */
    private void submitCredentials() {
        if (NetworkUtils.isNetworkConnectionAvailable()) {
            String number = usernameInput.getText().toString().trim();
            String hostPin = passwordInput.getText().toString().trim();
            String guestPin = server1Input.getText().toString().trim();

            // The number is kept unchanged when empty or set by an administrator. Both PINs are
            // written, even when empty, unless the field still shows the mask.
            if (!TextUtils.isEmpty(number) && !systemConfig.hasUserBridgeUriAdmin()) {
                conferenceSettings.setUserBridgeUri(number);
            }
            if (!"********".equals(hostPin)) {
                conferenceSettings.setUserBridgeHostPin(hostPin);
            }
            if (!"********".equals(guestPin)) {
                conferenceSettings.setUserBridgeGuestPin(guestPin);
            }
            // Masking after the writes shows that a PIN is stored without exposing its digits. An
            // empty PIN leaves the field empty.
            if (!TextUtils.isEmpty(hostPin)) {
                passwordInput.setText("********");
            }
            if (!TextUtils.isEmpty(guestPin)) {
                server1Input.setText("********");
            }
            clearPasswordFocus();
            // Disabled after the setText calls because those edits fire the base text watcher,
            // which would re-enable the button for a valid number. This order keeps it disabled
            // until the user edits again.
            accountButton.setEnabled(false);
            KeyboardUtils.hideKeyboard(getActivity());
        } else {
            ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the container out of the accessibility tree and keeps the input in it, so screen
     * readers focus the guest PIN field itself rather than its container.
     */
    private void configureAccessibility() {
        server1Container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        server1Input.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Replaces every existing filter on the field with a single length cap, so any filter set
     * earlier, such as one from the layout, is dropped.
     */
    private void limitLength(EditText editView, int length) {
        InputFilter.LengthFilter newWideFilter = new InputFilter.LengthFilter(length);
        InputFilter[] newFilters = new InputFilter[]{newWideFilter};
        // Assign the newly constructed filters.
        editView.setFilters(newFilters);
    }

    /**
     * Uses clickability rather than the enabled state, so a number field disabled for an
     * administrator value stays disabled after a call ends. During a call the controls stop taking
     * clicks and both sections are drawn at half opacity.
     */
    private void updateUiForCall(boolean isInCall) {
        Logger.log(Logger.LoggerModule.JABBER, this, "updateUI", "isInCall = %s", isInCall);

        boolean enabled = !isInCall;
        setupSwitch.setClickable(enabled);
        usernameInput.setClickable(enabled);
        passwordInput.setClickable(enabled);
        server1Input.setClickable(enabled);
        accountButton.setClickable(enabled);

        float alpha = isInCall ? 0.5f : 1.0f;
        setupSwitchLayout.setAlpha(alpha);
        signInLayout.setAlpha(alpha);
    }

    @Override
    public void notifyStatusChanged() {
        // Called by the telephony feature set while this fragment is registered; it rereads
        // whether any conversation is active.
        updateUiForCall(telephonyService.hasActiveConversations());
    }

    @Override
    public void onConversationsChanged() {
        //nothing to do per this interface
    }

    @Override
    protected void submitAccount() {
        submitCredentials();
    }

    @Override
    protected boolean isInputValid() {
        // Only the bridge number is required; both PINs may be empty.
        return !TextUtils.isEmpty(usernameInput.getText().toString().trim());
    }

    @Override
    public void onAttach(@NonNull Activity context) {
        // Looks up all collaborators here, before onCreateView calls initContent, which reads
        // them.
        super.onAttach(context);
        systemConfig = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate();
        conferenceSettings = JcfServiceManager.getInstance().getConversationServiceManager().getConversationManager();
        telephonyService = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        featureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
    }

    @Override
    public void onPause() {
        // Unregistering before the superclass call stops status callbacks once the fragment leaves
        // the foreground.
        featureSet.removeStatusListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        featureSet.addStatusListener(this);
        // Applies the current call state at once, because changes made while paused were not
        // delivered.
        updateUiForCall(telephonyService.hasActiveConversations());
    }

    @Override
    protected void initContent() {
        setTitleRes(R.string.conference_bridge_setting_title);
        setupSwitchLayout.setVisibility(View.VISIBLE);
        setupSwitch.setTitleText(R.string.conference_bridge_setting_switch_text);
        // The stored preference sets the switch before its listener is attached, so this initial
        // value is not written back.
        setupSwitch.setChecked(conferenceSettings.isBridgeConferencingEnabledByUser());
        signInLayout.setVisibility(setupSwitch.isChecked() ? View.VISIBLE : View.GONE);
        setupSwitch.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View switchCompatView, boolean isChecked) {
                conferenceSettings.setBridgeConferencingEnabledByUser2(isChecked);
                signInLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        connectBar.setVisibility(View.GONE);
        signInDescription.setText(R.string.conference_bridge_setting_description_text);
        usernameLayout.setHint(R.string.conference_bridge_setting_number_label);
        usernameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Removing the base action listener makes Next on the number and host PIN fields just move
        // on instead of submitting. The guest PIN field keeps the listener, so Done there submits
        // when the button is enabled.
        usernameInput.setOnEditorActionListener(null);
        limitLength(usernameInput, 256);
        passwordLayout.setHint(R.string.conference_bridge_setting_pin_label);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordInput.setOnEditorActionListener(null);
        limitLength(passwordInput, 256);

        server1Layout.setHint(R.string.conference_bridge_setting_guest_pin_label);
        server1Input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        server1Input.setTypeface(passwordInput.getTypeface());
        server1Input.setEnabled(true); //always enable guest pin
        server1Input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        limitLength(server1Input, 256);

        server2Layout.setVisibility(View.GONE);
        server2Input.setVisibility(View.GONE);

        usernameInput.setText(conferenceSettings.getUserBridgeUri());
        //enable username editbox only if not set by administrator
        if (systemConfig.hasUserBridgeUriAdmin()) {
            usernameInput.setEnabled(false);
        }

        // Stored PINs are never put into the fields. A non-empty PIN only shows the mask, which
        // submitCredentials recognizes and skips.
        if (!TextUtils.isEmpty(conferenceSettings.getUserBridgeHostPin())) {
            passwordInput.setText("********");
        }
        if (!TextUtils.isEmpty(conferenceSettings.getUserBridgeGuestPin())) {
            server1Input.setText("********");
        }
        // Sets the initial button state directly from the number field.
        accountButton.setEnabled(isInputValid());
        configureAccessibility();
    }
}
