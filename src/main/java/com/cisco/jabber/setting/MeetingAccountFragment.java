/*
 * Manages the meeting account settings screen on top of the account form in
 * AccountSettingFragment. The fields are filled from MeetingFeatureSet and MeetingConfigDelegate,
 * and the connect bar shows the state found by updateConnectionStatus. onResume runs
 * refreshRegisterStatus, which sets which fields are editable and then the status, and registers
 * for site events; onAccountChanged posts the same refresh onto the account button's queue, and
 * onPause cancels it. submitAccount either deletes the account or activates it with the form
 * values, depending on whether a phone account is valid, whether SSO is on and the meeting state.
 * Results go to a SettingsContainerFragment parent, to a fragment result, or to the hosting
 * activity.
 */
package com.cisco.jabber.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.IPAddressFamily;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.MeetingConfigDelegate;
import com.cisco.jabber.service.featuresets.AbstractFeatureSet;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.signin.sso.MeetingSSOBrowser;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import app.compat.KeyboardUtils;
import app.security.SecureBytes;
import app.startup.ToastHelper;

/**
 * Accounts are edited only when no valid phone (CUP) account exists; with one, the fields are
 * locked and the delete button is hidden.
 */
public class MeetingAccountFragment
        extends AccountSettingFragment
        implements MeetingFeatureSet.SiteStatusListener
{
    /**
     * Maps feature-set error codes to message strings; codes 14 and 31 share one certificate
     * message and 32 to 34 share the reconnect message. Codes absent here read as 0, which
     * getErrorMessageResId turns into the default message.
     */
    private final static SparseIntArray errorMessageMap = new SparseIntArray()
    {{
        put(1, R.string.webexmeeting_error_timeout);
        put(2, R.string.webexmeeting_error_network);
        put(3, R.string.webexmeeting_error_setup_failed);
        put(4, R.string.webexmeeting_error_wapi_failed);
        put(6, R.string.webexmeeting_error_site_url_invalid);
        put(7, R.string.webexmeeting_error_account_not_found);
        put(8, R.string.webexmeeting_error_account_password_invalid);
        put(9, R.string.webexmeeting_error_login_required);
        put(10, R.string.webexmeeting_error_account_no_user);
        put(11, R.string.webexmeeting_error_account_user_inactive);
        put(12, R.string.webexmeeting_error_account_login_failed);
        put(13, R.string.webexmeeting_error_account_deactivated);
        put(14, R.string.webexmeeting_error_certification_verify_failed);
        put(15, R.string.webexmeeting_error_account_association_delete_failed);
        put(16, R.string.webexmeeting_error_account_has_been_locked);
        put(17, R.string.webexmeeting_error_account_password_has_expired);
        put(18, R.string.webexmeeting_error_account_unavailable);
        put(19, R.string.webexmeeting_error_account_locked);
        put(20, R.string.webexmeeting_error_account_creation_failed);
        put(21, R.string.webexmeeting_error_account_creation_not_allowed);
        put(22, R.string.webexmeeting_error_account_password_force_change);
        put(23, R.string.webexmeeting_error_account_password_reset);
        put(24, R.string.webexmeeting_error_account_password_tmp_exp);
        put(25, R.string.webexmeeting_error_account_site_url_not_found);
        put(26, R.string.webexmeeting_error_account_sso_not_allowed);
        put(27, R.string.webexmeeting_error_account_site_release_not_support);
        put(28, R.string.webexmeeting_error_site_maintenance);
        put(29, R.string.webexmeeting_error_account_name_empty);
        put(30, R.string.webexmeeting_error_donot_support_attendeerole);
        put(31, R.string.webexmeeting_error_certification_verify_failed);
        put(32, R.string.meeting_reconnect);
        put(33, R.string.meeting_reconnect);
        put(34, R.string.meeting_reconnect);
    }};
    /**
     * One shared instance, so removeCallbacks in onPause can cancel exactly what scheduleRefresh
     * posted.
     */
    private final RefreshRunnable refreshRunnable = new RefreshRunnable();
    /**
     * Action of the "stop working" bar: renews the SSO session through the lifecycle manager when
     * a network is up, otherwise only shows a warning toast.
     */
    private final View.OnClickListener newSessionListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (NetworkUtils.isNetworkConnectionAvailable())
            {
                JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().renewSSOSession();
            }
            else
            {
                ToastHelper.makeWarningToastFromResource(getActivity(),R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private MeetingFeatureSet featureSet;
    private MeetingConfigDelegate accountConfig;
    /**
     * Action of the reconnect bar. The view tag carries the message text set by
     * showReconnectError; the invalid-certificate text takes the re-initialise path, and any other
     * message takes SSO ticket refresh or a plain reconnect. Taps are ignored while the feature
     * set is IN_PROGRESS.
     */
    private final View.OnClickListener reconnectListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String error = (String) v.getTag();
            if (NetworkUtils.isNetworkConnectionAvailable())
            {
                AbstractFeatureSet.FeatureSetState featureSetState = featureSet.getState();
                Logger.debug(Logger.LoggerModule.MEETING, MeetingAccountFragment.this, "getFeatureSetState", featureSetState.toString());
                if (featureSetState == AbstractFeatureSet.FeatureSetState.IN_PROGRESS)
                {
                    Logger.debug(Logger.LoggerModule.MEETING, MeetingAccountFragment.this, "meeting FeatureSet IN_PROGRESS", null);
                    return;
                }
                else if (TextUtils.equals(getString(R.string.invalid_cert_error), error))
                {
                    Logger.debug(Logger.LoggerModule.MEETING, MeetingAccountFragment.this, "invalid_cert_error reconnect", null);
                    featureSet.onInitialized();
                }
                else
                {
                    Logger.debug(Logger.LoggerModule.MEETING, MeetingAccountFragment.this, "manual reconnect", null);
                    if(featureSet.isSsoEnabledForService())
                    {
                        MeetingSSOBrowser.getInstance().refreshSessionTicketInForeground();
                    }
                    else
                    {
                        featureSet.reconnect(false);
                    }
                }
            }
            else
            {
                ToastHelper.makeWarningToastFromResource(getActivity(),R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private boolean tabletMode = false;

    @Override
    public void onAttach(@NonNull Activity activity)
    {
        super.onAttach(activity);

        JcfServiceManager serviceManager = JcfServiceManager.getInstance();
        // Both are fetched on attach because the lifecycle methods and listeners below use them
        // without null checks.
        featureSet = serviceManager.getSystemServiceManager().getMeetingFeatureSet();
        accountConfig = serviceManager.getConfigManager().getMeetingConfigDelegate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tabletMode = JabberUtils.checkAppStatus(getActivity());
    }

    /**
     * Sends the user to the CUP account screen: in place when hosted by the settings container,
     * otherwise by a result with "cup_account" set to true, either as a fragment result or by
     * finishing the activity.
     */
    @Override
    public void onSiteRemoved(String siteDn)
    {
        if (getParentFragment() instanceof SettingsContainerFragment)
        {
            ((SettingsContainerFragment) getParentFragment()).showCupAccountFragment();
        }
        else
        {
            if (isLaunchedForSetting())
            {
                Intent intent = new Intent();
                intent.putExtra("cup_account", true);
                setActivityResult(Activity.RESULT_OK, intent);
            }
            else
            {
                Intent intent = new Intent();
                intent.putExtra("cup_account", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onSiteStatusChanged(String siteDn, boolean isAdded)
    {
    }

    @Override
    public void onPause()
    {
        // Focus moves to the description text so no input field keeps focus while paused.
        clearFieldFocus();

        // Cancels a pending refresh so refreshRegisterStatus cannot run against a paused screen.
        accountButton.removeCallbacks(refreshRunnable);
        featureSet.removeSiteListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        refreshRegisterStatus();
        // Listens only while resumed; onPause removes the same listener.
        featureSet.addSiteListener(this);
    }

    @Override
    protected void initContent()
    {
        // Only the first server field is used on this screen; the second field and its layout are
        // hidden.
        server2Layout.setVisibility(View.GONE);

        server2Input.setVisibility(View.GONE);

        // Account server 1.
        server1Layout.setHint(R.string.webexmeeting_hint_server);
        server1Input.setEnabled(true);

        signInDescription.setText(getString(R.string.webexmeeting_signin_description));

        String acttext = getString(R.string.cup_webexmeeting_choose_account_link_text);
        SpannableString s = new SpannableString(acttext);
        // The span covers the whole link text, so a tap anywhere on it runs
        // ChooseAccountSpan.onClick.
        s.setSpan(new ChooseAccountSpan(), 0, acttext.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        webexSiteLink.setText(s);
        webexSiteLink.setMovementMethod(LinkMovementMethod.getInstance());
        updateAccountFields();
    }

    /**
     * Asterisks stand in for a stored password that is never shown. Without stored credentials and
     * no valid phone account, the username and password fields are left untouched.
     */
    private void updateAccountFields()
    {
        if (featureSet.hasSignInCredentials())
        {
            Credentials creds = featureSet.getCredentials();
            usernameInput.setText(creds.getUsername());
            if(featureSet.isSsoEnabledForService())
            {
                passwordInput.setText("********");
            }
            else if (!featureSet.isPasswordEmpty())
            {
                passwordInput.setText("********");
            }
        }
        else
        {
            if(isCupEnabled())
            {
                usernameInput.setText(featureSet.getLoginUsername());
                passwordInput.setText("********");
            }
        }

        // The site URL wins over the server address whenever it is non-empty.
        if (!TextUtils.isEmpty(accountConfig.getSiteUrl()))
        {
            server1Input.setText(accountConfig.getSiteUrl());
        }
        else
        {
            server1Input.setText(accountConfig.getServerAddress());
        }
        updateServerIpTag();
    }

    /**
     * Get resource Id of error message string by error code.
     *
     * @param errorCode The error code.
     * @return The resource Id of error message.
     */
    private int getErrorMessageResId(int errorCode)
    {
        // For example code 8 gives the invalid-password string, while code 5, absent from the map,
        // reads as 0 and becomes the default message.
        int resId = errorMessageMap.get(errorCode);
        if (resId == 0)
        {
            resId = R.string.webexmeeting_error_default;
        }
        return resId;
    }

    private boolean isCredentialSyncEnabled()
    {
        return JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().hasSignInCredentials();
    }

    /**
     * Compared case-insensitively. With a valid phone account only "phone" counts; without one,
     * "contact", "phone", "presence" or "webconf" count. Empty, "not_set" or any other value gives
     * false.
     */
    private boolean hasSyncCredentialSource()
    {
        String credSource = accountConfig.getCredentialsSource();
        Logger.debug(Logger.LoggerModule.MEETING, this, "hasSyncCredentialSource", "Credential Source: %s", credSource);
        if (!TextUtils.isEmpty(credSource) && !credSource.equalsIgnoreCase("not_set"))
        {
            boolean isCucmRegistered = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyAccountValid();
            if (isCucmRegistered)
            {
                return (credSource.equalsIgnoreCase("phone")) ? true : false;
            }
            else
            {
                if (credSource.equalsIgnoreCase("contact") ||
                        credSource.equalsIgnoreCase("phone") ||
                        credSource.equalsIgnoreCase("presence") ||
                        credSource.equalsIgnoreCase("webconf"))
                    return true;
            }
        }
        else
        {
            Logger.debug(Logger.LoggerModule.MEETING, this, "hasSyncCredentialSource", "Credential Source NOT_SET");
        }

        return false;
    }

    /**
     * This check and the two after it compare the feature set's meeting state with one fixed code
     * each; updateConnectionStatus compares the same state with 3001 and 3004 directly.
     */
    private boolean isAccountActive()
    {
        return JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingState() == 3001;
    }

    private boolean isAccountPending()
    {
        return JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingState() == 3002;
    }

    private boolean isAccountLocked()
    {
        return JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingState() == 3003;
    }

    /**
     * Uses the same state code as isAccountPending, and adds the need for a live network
     * connection.
     */
    private boolean canReconnectAccount()
    {
        boolean isNetworkAvailable = NetworkUtils.isNetworkConnectionAvailable();
        return (JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingState() == 3002)
                && isNetworkAvailable;
    }

    @Override
    protected boolean isInputValid()
    {
        // The form counts as valid only when it is complete, no credential sync source is set and
        // no phone account is valid.
        return isFormValid() && !hasSyncCredentialSource() && !isCupEnabled();
    }

    private boolean isCupDisabled()
    {
        return !isCupEnabled();
    }

    /**
     * Hands the result to the settings container that showed this screen in place, under the
     * key it passed in the arguments.
     */
    private void setActivityResult(int resultCode, Intent data)
    {
        Bundle result = new Bundle();
        result.putInt("resultCode", resultCode);
        result.putParcelable("data", data);
        // With no "requestKey" argument the result goes out under the empty key.
        getParentFragmentManager().setFragmentResult(requireArguments().getString("requestKey", ""), result);
    }

    private boolean isLaunchedForSetting()
    {
        Bundle args = getArguments();
        if (args != null && args.getBoolean("launchForSetting"))
        {
            return true;
        }
        return false;
    }

    /**
     * The form needs a trimmed username, a non-empty password and a server. A blank server is
     * accepted if a site URL is stored: with server "" and a stored site URL, the inner test is
     * true, so isConfigServerEmpty is false and submitAccount2 later fills the URL in.
     */
    private boolean isFormValid()
    {
        String account_username = usernameInput.getText().toString().trim();
        // The password is not trimmed
        boolean isPasswordEmpty = (passwordInput.getText().length() <= 0);
        String server1 = server1Input.getText().toString().trim();
        boolean isConfigServerEmpty =  (TextUtils.isEmpty(server1) &&
                (TextUtils.isEmpty(server1) && !TextUtils.isEmpty(accountConfig.getSiteUrl())) != true);
        return !TextUtils.isEmpty(account_username) && !isPasswordEmpty && !isConfigServerEmpty;
    }

    private boolean isCupEnabled()
    {
        return JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyAccountValid();
    }

    @Override
    public void onAccountChanged()
    {
        // The refresh is posted, while the field update runs at once on the calling thread.
        scheduleRefresh();
        updateAccountFields();
    }

    /**
     * Inside the settings container nothing is sent; otherwise RESULT_OK goes out as a fragment
     * result, or to the activity, which then finishes.
     */
    private void finishWithResult()
    {
        // If within AccountParentFragment
        if (getParentFragment() instanceof SettingsContainerFragment)
        {
            // Nothing to do here
        }
        else if (isLaunchedForSetting())
        {
            setActivityResult(Activity.RESULT_OK, null);
        }
        else
        {
            getActivity().setResult(Activity.RESULT_OK, null);

            getActivity().finish();
        }
    }

    private void clearFieldFocus()
    {
        this.signInDescription.requestFocus();
    }

    /**
     * The button is shown but left disabled; updateButtons, called later from
     * updateConnectionStatus, decides whether it becomes enabled.
     */
    private void enableInputFields()
    {
        accountButton.setVisibility(View.VISIBLE);
        accountButton.setEnabled(false);

        server1Input.setEnabled(true);
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
    }

    private void showStopWorkingDialog()
    {
        connectBar.showActionText(getString(R.string.meeting_stop_working),
                      getString(R.string.new_session), newSessionListener);
    }

    private void showReconnectError(int statusResId)
    {
        // The message string is passed twice, the second time as the tag that reconnectListener
        // reads back.
        connectBar.showTaggedActionText(getString(statusResId), getString(R.string.reconnect), getString(statusResId), reconnectListener);
    }

    private void showConnecting()
    {
        this.showConnectProgress(true);
        this.connectBar.setConnectText(R.string.connecting_meeting_server);
    }

    /**
     * Unlike disableAllFields and disableInputFields, this one also hides the account button.
     */
    private void disableFieldsForSync()
    {
        accountButton.setVisibility(View.GONE);
        server1Input.setEnabled(false);
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
    }

    private void disableAllFields()
    {
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        server1Input.setEnabled(false);
    }

    private void updateServerIpTag()
    {
        // The server tag shows the system's IP family only when the network is up and the account
        // is active; otherwise it is reset to Unknown.
        if (JabberUtils.isNetworkConnected() && isAccountActive())
        {
            IPAddressFamily ipMode = JcfServiceManager.getInstance().getSystemServiceManager().getIpMode();
            updateServer1Tag(ipMode);

            if (ipMode != null)
            {
                Logger.info(Logger.LoggerModule.MEETING, this, "showServer1IPTag", "Meeting server connected, dynamically update IP mode: %s", ipMode.toString());
            }
        }
        else
        {
            updateServer1Tag(IPAddressFamily.Unknown);
        }
    }

    private void updateConnectionStatus()
    {
        // Clears progress and the bar and redraws the buttons first, so each branch below starts
        // from a blank status.
        showConnectProgress(false);
        connectBar.hide();
        updateButtons();
        int accountStatus = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getMeetingState();
        int errorResId = JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getLastError();
        Logger.debug(Logger.LoggerModule.MEETING, MeetingAccountFragment.class, "setupHireMsg", "meeting account Status %d, Error message: %d", accountStatus, errorResId);

        if (accountStatus == 3001)
        {
            connectBar.hide();
        }
        else
        {
            // State 3002 with a network counts as a pending reconnect, which shows connecting and
            // locks the fields.
            if (canReconnectAccount())
            {
                showConnecting();
                setFieldsEnabled(false);
            }
            else if (accountStatus == 3004)
            {
                showConnectProgress(false);
                connectBar.hide();
            }
            else if (errorResId == 8
                    || errorResId == 10
                    || errorResId == 19
                    || errorResId == 17
                    || errorResId == 22
                    || errorResId == 11
                    || errorResId == 7)
            {
                connectBar.setConnectText(getErrorMessageResId(errorResId));
                setFieldsEnabled(false);
            }
            else if (errorResId == 31)
            {
                if(featureSet.isSsoEnabledForService())
                {
                    setFieldsEnabled(false);
                    showStopWorkingDialog();
                }
                else
                {
                    connectBar.setConnectText(getErrorMessageResId(errorResId));
                    setFieldsEnabled(true);
                }
            }
            else
            {
                // Any other state or code, including ones not in the map, shows its message with a
                // reconnect action.
                showReconnectError(getErrorMessageResId(errorResId));
            }
        }
        updateServerIpTag();
    }

    private void setChooseAccountLinkVisible(boolean isVisible)
    {
        webexSiteLink.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void refreshRegisterStatus()
    {
        connectBar.hide();
        Logger.debug(Logger.LoggerModule.MEETING, MeetingAccountFragment.class, "updateRegisterInfo", "register error = %d", featureSet.getLastError());

        // SSO is checked first, so it locks every field even when a sync source or phone account
        // also applies.
        if(featureSet.isSsoEnabledForService())
        {
            disableAllFields();
        }
        else if (hasSyncCredentialSource() || isCupEnabled())
        {
            disableFieldsForSync();
        }
        else
        {
            enableInputFields();
        }

        updateConnectionStatus();
    }

    private void scheduleRefresh()
    {
        // Runs the refresh from the view's message queue
        accountButton.post(refreshRunnable);
    }

    /**
     * The first branch shows a delete button, the second an apply button. When a phone account is
     * valid and the meeting account is not active, neither runs and the button keeps its earlier
     * state.
     */
    private void updateButtons()
    {
        if (isAccountActive() || (isCupDisabled() && featureSet.isSsoEnabledForService()))
        {
            accountButton.setText(R.string.general_delete_std);
            // Delete is enabled when the account is active, or in SSO mode without a phone account
            // only when the account is locked.
            accountButton.setEnabled(isAccountActive() || (isCupDisabled() && featureSet.isSsoEnabledForService() && isAccountLocked()));
            accountButton.setVisibility(isCupEnabled() ? View.GONE : View.VISIBLE);

            accountButton.setBackgroundResource(R.drawable.settings_button_reset_bg);
            accountButton.setTextColor(getResources().getColor(R.color.white));

            disableInputFields();
            setChooseAccountLinkVisible(false);
        }
        else if (isCupDisabled() && !featureSet.isSsoEnabledForService())
        {
            accountButton.setText(R.string.general_apply);
            // Apply stays disabled while a reconnect is pending or no sign-in credentials exist.
            accountButton.setEnabled(!canReconnectAccount() && isCredentialSyncEnabled());
            accountButton.setVisibility(View.VISIBLE);
            enableCredentialFields();
            // The first condition always holds inside this branch, so the link shows whenever
            // credentials exist and the account is not pending.
            setChooseAccountLinkVisible(isCupDisabled() && isCredentialSyncEnabled() && !isAccountPending());
        }
    }

    private void deleteMeetingAccount()
    {
        featureSet.deleteAccount();
    }

    private void disableInputFields()
    {
        server1Input.setEnabled(false);
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
    }

    /**
     * Sends the form to the feature set and does nothing but warn when there is no network.
     */
    private void submitAccount2()
    {
        if (NetworkUtils.isNetworkConnectionAvailable())
        {
            String server1 = server1Input.getText().toString().trim();
            String username = usernameInput.getText().toString().trim();

            SecureBytes securePassword;
            securePassword = JabberUtils.toSecureBufferFromEditText(passwordInput);

            // A blank server field falls back to the stored site URL, which is also written back
            // into the field.
            if (TextUtils.isEmpty(server1) && !TextUtils.isEmpty(accountConfig.getSiteUrl()))
            {
                server1 = accountConfig.getSiteUrl();
                server1Input.setText(server1);
            }
            // If the field still matches the inherited masked placeholder, the password is taken
            // from the stored credentials instead of the field.
            if (maskedPassword.equals(securePassword))
            {
                securePassword = new SecureBytes(SFHelper.getSecurePasswordFromCredentials(3000));
            }

            clearFieldFocus();

            // The stored account is marked invalid before activation starts, so it counts as
            // invalid until activation succeeds.
            accountConfig.setMeetingAccountValid(false);

            featureSet.activateAccount(username, securePassword, server1, true);
            accountButton.setEnabled(false);
            KeyboardUtils.hideKeyboard(getActivity());
        }
        else
        {
            ToastHelper.makeWarningToastFromResource(getActivity(),R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
        }
    }

    private void enableCredentialFields()
    {
        server1Input.setEnabled(false);
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
    }

    private void setFieldsEnabled(boolean fEnabledFlag)
    {
        usernameInput.setEnabled(fEnabledFlag);
        passwordInput.setEnabled(fEnabledFlag);
        server1Input.setEnabled(fEnabledFlag);
    }

    @Override
    protected void submitAccount()
    {
        // Delete runs with no phone account when the account is active, or when it is locked under
        // SSO; otherwise, without SSO, the form is submitted. With a valid phone account neither
        // path runs.
        if (isCupDisabled() && (isAccountActive() || (isAccountLocked() && featureSet.isSsoEnabledForService())))
        {
            Logger.debug(Logger.LoggerModule.MEETING, this, "deleteMeetingAccount", null);
            deleteMeetingAccount();
        }
        else if (isCupDisabled() && !featureSet.isSsoEnabledForService())
        {
            submitAccount2();
            // Runs right after the activation request without waiting for its outcome.
            finishWithResult();
        }
    }

    /**
     * Acts only inside the settings container: it deletes the meeting account before switching to
     * the CUP account screen, and does nothing elsewhere.
     */
    class ChooseAccountSpan extends ClickableSpan
    {
        @Override
        public void onClick(View widget)
        {
            Fragment parent = getParentFragment();
            if (parent instanceof SettingsContainerFragment)
            {
                featureSet.deleteAccount();

                ((SettingsContainerFragment) parent).showCupAccountFragment();
            }
        }
    }

    private class RefreshRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // The posted refresh can run after the fragment is detached, so it is skipped when the
            // fragment is no longer added.
            if (isAdded())
            {
                refreshRegisterStatus();
            }
        }
    }
}
