/*
 * Lets the user enter or review a voicemail account (server, username, password) on the account
 * form from AccountSettingFragment, and shows the registration status in the connect bar.
 * Delegates are fetched in onAttach. onResume refreshes the form and subscribes as a voicemail
 * listener, and onPause unsubscribes and drops any queued refresh. Submitting runs
 * attemptRegister, which deletes the old account and logs in with the form values. The result
 * arrives in onRegisterResult, which posts RefreshRunnable to redraw the form and, once syncing
 * follows a submit, close the activity on phones. refreshRegisterState decides whether the form is
 * hidden, locked or editable, and refreshFields fills it and picks the status.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.IPAddressFamily;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.VoicemailConfigDelegate;
import com.cisco.jabber.service.featuresets.AbstractFeatureSet;
import com.cisco.jabber.service.featuresets.VoicemailFeatureSet;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import app.compat.KeyboardUtils;
import app.startup.ToastHelper;
import app.security.SecureBytes;

public class VoicemailSetupFragment extends AccountSettingFragment implements VoicemailListManager.VoicemailListener {
    private VoicemailFeatureSet voicemailFeatureSet;
    private VoicemailConfigDelegate voicemailConfig;
    private VoicemailListManager voicemailService;

    /**
     * Read once in onAttach; when false, the server field is never enabled by enableForm or
     * setFieldsEnabled.
     */
    private boolean customizeServer;
    /**
     * Values last loaded into the form by refreshFields; credentialsChanged compares the current
     * input against them.
     */
    private String syncedServer;
    private String syncedUsername;
    /**
     * Set by attemptRegister, cleared by the reconnect listener or RefreshRunnable; while set, a
     * refresh that finds the service syncing closes the screen on phones.
     */
    private boolean registerPending;
    /**
     * A single instance, so onPause can cancel a queued post of it with removeCallbacks.
     */
    private final RefreshRunnable refreshTask = new RefreshRunnable();

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
        JcfServiceManager sm = JcfServiceManager.getInstance();
        voicemailFeatureSet = sm.getSystemServiceManager().getVoicemailFeatureSet();
        voicemailConfig = sm.getConfigManager().getVoicemailConfigDelegate();
        voicemailService = sm.getVoicemailServiceManager().getVoicemailListManager();
        customizeServer = voicemailConfig.isCustomizeVoicemailServer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        focusUsernameField();
        // A refresh still queued from onRegisterResult is dropped, and the listener removed, so a
        // paused screen is not redrawn by callbacks.
        accountButton.removeCallbacks(refreshTask);
        voicemailService.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form is refreshed before subscribing; a result that came in while paused is still
        // shown, through the last error that refreshFields reads.
        refreshRegisterState();
        voicemailService.addListener(this);
    }

    @Override
    protected void initContent() {
        setTitleRes(R.string.voicemail_account_title);
        // Only one server field is used, so the second server row is hidden.
        server2Layout.setVisibility(View.GONE);
        server2Input.setVisibility(View.GONE);
        server1Layout.setHint(R.string.vvm_hint_server);
        signInDescription.setText(getString(R.string.vvm_account_setup_info));
        configureAccessibility();
    }

    @Override
    protected void submitAccount() {
        attemptRegister();
    }

    @Override
    protected boolean isInputValid() {
        return isFormValid();
    }

    private int getErrorMessageRes(VoicemailError errorCode) {
        // Starts from the authentication message, so an error matching no branch, such as
        // SSLConnectionFailure, maps to it as well.
        int resid = R.string.vvm_error_authentication_failed_message;
        if (errorCode.swigValue() == VoicemailError.AuthenticationFailed.swigValue() ||
                errorCode.swigValue() == VoicemailError.ServerOrPortUnreachable.swigValue()) {
            resid = R.string.vvm_error_authentication_failed_message;
        } else if (errorCode.swigValue() == VoicemailError.OperationTimeout.swigValue() ||
                errorCode.swigValue() == VoicemailError.NetworkTimeout.swigValue()) {
            resid = R.string.vvm_error_network_timeout_message;
        } else if (errorCode.swigValue() == VoicemailError.PasswordExpired.swigValue() ||
                errorCode.swigValue() == VoicemailError.PasswordMustChange.swigValue()) {
            resid = R.string.vvm_error_password_expired_message;
        } else if (errorCode.swigValue() == VoicemailError.VersionError.swigValue()) {
            resid = R.string.vvm_error_network_timeout_message;
        } else if (errorCode.swigValue() == VoicemailError.NotFound.swigValue()) {
            resid = R.string.vvm_error_authentication_failed_message;
        } else if (errorCode.swigValue() == VoicemailError.InvalidClientCertificate.swigValue()
                || errorCode.swigValue() == VoicemailError.CertificateValidationError.swigValue()) {
            resid = R.string.invalid_cert_error;
        } else if (VoicemailError.DisabledByMRAPolicy.equals(errorCode)) {
            resid = R.string.service_disabled_over_mra;
        } else if (errorCode.swigValue() == VoicemailError.NoError.swigValue()) {
            resid = R.string.vvm_error_network_message;
        }
        return resid;
    }

    private boolean hasSyncCredentialSource() {
        String credSrc = voicemailConfig.getVoicemailCredentialsSource();

        Logger.log(Logger.LoggerModule.VVM, this, "hasSyncCredentialSource", "Credential Source: %s", credSrc);

        // An empty source, or "not_set" in any case, means no synced credential source, which
        // leaves the form editable.
        if (TextUtils.isEmpty(credSrc) || credSrc.equalsIgnoreCase("not_set")) {
            Logger.log(Logger.LoggerModule.VVM, this, "hasSyncCredentialSource", "Credential Source NOT_SET");
            return false;
        }

        // With isWebExServer only "phone" counts; otherwise contact, phone, presence or webconf
        // do, compared case-insensitively, and any other value returns false.
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isWebExServer()) {
            return credSrc.equalsIgnoreCase("phone");
        }
        return (credSrc.equalsIgnoreCase("contact")
                || credSrc.equalsIgnoreCase("phone")
                || credSrc.equalsIgnoreCase("presence")
                || credSrc.equalsIgnoreCase("webconf"));
    }

    /**
     * Registration needs both a loaded voicemail service and a network connection.
     */
    private boolean canRegister() {
        boolean hasNetwork = NetworkUtils.isNetworkConnectionAvailable();
        return voicemailService.isLoaded() && hasNetwork;
    }

    private boolean credentialsChanged(String username, String server) {
        // TextUtils.equals treats two nulls as equal but null and "" as different, so input ""
        // against a null synced value counts as changed.
        return !TextUtils.equals(username, syncedUsername) ||
                !TextUtils.equals(server, syncedServer);
    }

    /**
     * Valid when username and password are non-empty after trimming and a server is in the field
     * or the stored config. If the password is the eight-asterisk placeholder from refreshFields,
     * the form is valid only when the username or server differs from the synced values, so
     * unchanged loaded credentials cannot be resubmitted.
     */
    private boolean isFormValid() {
        final String user = usernameInput.getText().toString().trim();
        final String server = server1Input.getText().toString().trim();
        final String pass = passwordInput.getText().toString().trim();
        final boolean strUserNameisEmpty = TextUtils.isEmpty(user);
        boolean noPassword = pass.length() <= 0;
        boolean noServer = false;
        final boolean navigatePwd = TextUtils.equals(pass, "********");

        if (TextUtils.isEmpty(server) &&
                TextUtils.isEmpty(voicemailConfig.getVoicemailServer())) {
            noServer = true;
        }

        boolean noCredential = (strUserNameisEmpty || noPassword);

        return !noCredential && !noServer && (!navigatePwd || credentialsChanged(user, server));
    }

    private void focusUsernameField() {
        signInDescription.requestFocus();
    }

    private void configureAccessibility() {
        server1Container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        server1Input.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Reached through the session-expired bar; renews the SSO session when online, and otherwise
     * shows a warning toast.
     */
    private final View.OnClickListener ssoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NetworkUtils.isNetworkConnectionAvailable()) {
                JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().renewSSOSession();
            } else {
                ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
            }
        }
    };


    private final View.OnClickListener reconnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cleared so that a refresh after a manual reconnect does not close the screen.
            registerPending = false;
            // The clicked bar's tag is read as the message shown; matching it against the
            // certificate error text selects the certificate reconnect.
            String currentMsg = (String) view.getTag();
            if (NetworkUtils.isNetworkConnectionAvailable()) {
                final AbstractFeatureSet.FeatureSetState featureSetState = voicemailFeatureSet.getState();
                Logger.log(Logger.LoggerModule.VVM, VoicemailSetupFragment.this, "getFeatureSetState", featureSetState.toString());
                // While the feature set is still in progress, it only activates the service
                // instead of reconnecting.
                if (featureSetState == AbstractFeatureSet.FeatureSetState.IN_PROGRESS) {
                    Logger.log(Logger.LoggerModule.VVM, VoicemailSetupFragment.this, "vvm FeatureSet IN_PROGRESS", null);
                    voicemailService.setActive(true);
                } else if (TextUtils.equals(getString(R.string.invalid_cert_error), currentMsg)) {
                    Logger.log(Logger.LoggerModule.VVM, VoicemailSetupFragment.this, "invalid_cert_error reconnect", null);
                    voicemailFeatureSet.doInvalidCertReconnect();
                } else {
                    Logger.log(Logger.LoggerModule.VVM, VoicemailSetupFragment.this, "manual reconnect", null);
                    voicemailFeatureSet.doReconnect();
                }
            } else {
                ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows the submit button in a disabled state; the server field becomes editable only when
     * customizeServer is set.
     */
    private void enableForm() {
        accountButton.setVisibility(View.VISIBLE);
        accountButton.setEnabled(false);
        server1Input.setEnabled(customizeServer);
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
    }

    private void showSessionExpired() {
        String sessionExpireErrorStr = getString(R.string.voicemail_stop_working);
        String buttonStr = getString(R.string.new_session);
        String contentDesc = getString(R.string.voicemail_stop_working);
        connectBar.showTaggedActionText(sessionExpireErrorStr, buttonStr,
                contentDesc, ssoClickListener);
    }

    private void showNoNetwork() {
        connectBar.setConnectText(R.string.no_network);
    }

    private void showRetry(int messageId) {
        final String message = getString(messageId);
        connectBar.showTaggedActionText(message, getString(R.string.reconnect), message, reconnectClickListener);
    }

    private void showConnecting() {
        showConnectProgress(true);
        connectBar.setConnectText(R.string.connecting_vm_server);
    }

    /**
     * Used for a synced credential source: fields are locked and the button is removed, but the
     * sign-in description stays visible.
     */
    private void disableForm() {
        accountButton.setVisibility(View.GONE);
        server1Input.setEnabled(false);
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
    }

    /**
     * Used when SSO is bypassed; unlike disableForm, it also hides the sign-in description.
     */
    private void hideForm() {
        signInDescription.setVisibility(View.GONE);
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        server1Input.setEnabled(false);
        accountButton.setVisibility(View.GONE);
    }

    /**
     * Loads the fields, then chooses the status. Registered with credentials: fields locked, no
     * message. No credentials, or registered but unable to register: no message. Otherwise it
     * shows no network, connecting while no error has come back, or a message for the error.
     */
    private void refreshFields() {
        Credentials credentials = voicemailFeatureSet.getCredentials();
        boolean hasCreds = voicemailFeatureSet.hasValidCredentials(credentials);
        // Without valid credentials, the username and password fields keep their current text,
        // while the server is still loaded below.
        if (hasCreds) {
            syncedUsername = credentials.getUsername();
            usernameInput.setText(syncedUsername);

            boolean ssoVal = voicemailFeatureSet.isSsoEnabledForCredentials(credentials);
            // The placeholder stands for a stored password or an SSO login; isFormValid treats it
            // as unchanged input.
            if (ssoVal || !voicemailFeatureSet.isPasswordEmpty()) {
                passwordInput.setText("********");
            }
        }

        syncedServer = voicemailConfig.getVoicemailServer();
        server1Input.setText(syncedServer);

        // Clears any progress left by showConnecting before a new status is chosen.
        showConnectProgress(false);

        connectBar.hide();
        VoicemailError errorCode = voicemailService.getLastError();
        Logger.log(Logger.LoggerModule.VVM, VoicemailSetupFragment.class, "setupHireMsg", "Error message: %s", errorCode);
        if (voicemailFeatureSet.isRegisterSuccess() && hasCreds) {
            connectBar.hide();
            setFieldsEnabled(false);
        } else if ((voicemailFeatureSet.isRegisterSuccess() && !canRegister()) || !hasCreds) {
            connectBar.hide();
        } else {
            final boolean hasNetwork = NetworkUtils.isNetworkConnectionAvailable();
            if (!hasNetwork) {
                showNoNetwork();
            } else if (canRegister() && errorCode == VoicemailError.NoError) {
                showConnecting();
                setFieldsEnabled(false);
            } else if (errorCode == VoicemailError.AuthenticationFailed ||
                    errorCode == VoicemailError.EmptySSOAuthTokenProvided ||
                    errorCode == VoicemailError.SSOAuthenticationFailed ||
                    errorCode == VoicemailError.AuthenticationForbidden ||
                    errorCode == VoicemailError.EmptyCredentialsProvided)
            {
                if (voicemailFeatureSet.isSsoBypassed()) {
                    setFieldsEnabled(false);
                    SingleSignOnSessionState state = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().getSSOSessionState();
                    // An expired SSO session offers a new session instead of a reconnect.
                    if (state == SingleSignOnSessionState.EXPIRED) {
                        showSessionExpired();
                    } else {
                        showRetry(getErrorMessageRes(errorCode));
                    }
                } else {
                    showRetry(getErrorMessageRes(errorCode));
                    // Without SSO bypass the user can correct the credentials, so the fields are
                    // unlocked alongside the retry action.
                    setFieldsEnabled(true);
                }
            } else if (errorCode == VoicemailError.SSLConnectionFailure) {
                // FIPS mode has its own TLS failure text; the fields are locked and no retry
                // action is offered.
                if (FipsUtils.isFipsMode()) {
                    connectBar.setConnectText(getString(R.string.tls_con_fail_message_fips));
                } else {
                    connectBar.setConnectText(getString(R.string.tls_con_fail_message));
                }
                setFieldsEnabled(false);
            } else if (VoicemailError.DisabledByMRAPolicy == errorCode) {
                showConnectProgress(false);
                connectBar.setConnectText(R.string.service_disabled_over_mra);
            } else {
                showRetry(getErrorMessageRes(errorCode));
            }

        }

        IPAddressFamily ipAddressType = JcfServiceManager.getInstance().getSystemServiceManager().getIpMode();
        // The server field is tagged with the IP family only when one is known.
        if (null != ipAddressType) {
            Logger.log(Logger.LoggerModule.VVM, this, "updateHireMsg", "Voicemail Server Address: %s, IP Address Type: %s",
                    voicemailConfig.getVoicemailServer(), ipAddressType.toString());
            updateServer1Tag(ipAddressType);
        }
    }

    private void refreshRegisterState() {
        connectBar.hide();

        Logger.log(Logger.LoggerModule.VVM, VoicemailSetupFragment.class,
                "updateRegisterInfo", "register error = %s", voicemailService.getLastError());

        // Sets the form mode first: SSO bypass hides it, a synced credential source locks it, and
        // otherwise it is editable. refreshFields then fills values and may lock or unlock fields
        // again through setFieldsEnabled.
        if (voicemailFeatureSet.isSsoBypassed()) {
            hideForm();
        } else {
            boolean isSyncedSrcCred = hasSyncCredentialSource();
            if (isSyncedSrcCred) {
                disableForm();
            } else {
                enableForm();
            }
        }
        refreshFields();
    }

    private void scheduleRefresh() {
        // Posting to the button runs the refresh on the UI thread and lets onPause cancel it with
        // removeCallbacks.
        accountButton.post(refreshTask);
    }

    private void attemptRegister() {
        final boolean hasNetwork = NetworkUtils.isNetworkConnectionAvailable();
        if (!hasNetwork) {
            ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
        } else {
            final String server = server1Input.getText().toString().trim();
            final String name = usernameInput.getText().toString().trim();
            SecureBytes pass = JabberUtils.toSecureBufferFromEditText(passwordInput);

            String server_addr = server;
            // An empty server field falls back to the stored server, which is also written into
            // the field.
            if (TextUtils.isEmpty(server_addr) &&
                    !TextUtils.isEmpty(voicemailConfig.getVoicemailServer())) {
                server_addr = voicemailConfig.getVoicemailServer();
                server1Input.setText(server_addr);
            }

            // A password equal to the stored value for 1404, with the username and server
            // unchanged, is not submitted. The button is disabled and the keyboard hidden.
            if (!credentialsChanged(name, server_addr) && pass.equals(new SecureBytes(SFHelper.getSecurePasswordFromCredentials(1404)))) {
                accountButton.setEnabled(false);
                KeyboardUtils.hideKeyboard(getActivity());
                return;
            }
            // If the input equals maskedPassword, the stored secure password is substituted, so
            // the mask itself is not sent.
            pass = maskedPassword.equals(pass) ? new SecureBytes(SFHelper.getSecurePasswordFromCredentials(1404)) : pass;

            focusUsernameField();
            // The old account is deleted and marked invalid before the new login, and the service
            // is set active.
            voicemailFeatureSet.deleteAccount();
            voicemailConfig.setVoicemailAccountValid(false);
            voicemailService.setActive(true);

            voicemailFeatureSet.loginWithCredentials(name, pass, server_addr, true);
            accountButton.setEnabled(false);
            // Marks a submit in flight; RefreshRunnable uses it to close the screen once syncing
            // starts.
            registerPending = true;
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    private void setFieldsEnabled(boolean enabled) {
        // Does nothing with SSO bypass or a synced credential source, keeping the lock from
        // hideForm or disableForm; the server field also needs customizeServer.
        if (!voicemailFeatureSet.isSsoBypassed() && !hasSyncCredentialSource()) {
            server1Input.setEnabled(customizeServer && enabled);
            usernameInput.setEnabled(enabled);
            passwordInput.setEnabled(enabled);
        }
    }

    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            // The post may run after the fragment is detached, so it checks isAdded before
            // touching views.
            if (isAdded()) {
                refreshRegisterState();
                if (voicemailService.isSyncing() && registerPending) {
                    // On tablets the activity stays open; the flag is cleared either way, so the
                    // close happens at most once per submit.
                    if (!isTablet()) {
                        getActivity().finish();
                    }
                    registerPending = false;
                }
            }
        }
    }

    @Override
    public void onVoicemailChanged() {

    }

    @Override
    public void onRegisterResult(boolean ret, VoicemailError errormsg) {
        Logger.log(Logger.LoggerModule.VVM, this, "onRegisterResultChanged", "success:%s   errormsg %s", ret, errormsg.toString());
        // Neither argument is used beyond logging; refreshFields reads the outcome from the
        // service's last error.
        scheduleRefresh();
    }
    @Override
    public void onServiceStopped() {}
}
