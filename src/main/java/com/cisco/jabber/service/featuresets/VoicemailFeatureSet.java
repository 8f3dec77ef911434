/*
 * Keeps the voicemail service's registration state in step with the app's UI and settings, and
 * drives its login and reconnect paths. An observer registered once in initFeatureSetTypes calls
 * handleRegisterResult on every register-result change. That method records the result in
 * lastRegisterResult, flags results that arrive while the app is woken in the background, and may
 * prompt the user for new credentials through showResetPasswordPrompt. isRegisterSuccess later
 * reads those fields, so it sees the result from before a background wake-up. The authenticate,
 * reconnect and login methods toggle auto authentication and restart or reconnect the service only
 * after checking account validity, network and app-status guards.
 */
package com.cisco.jabber.service.featuresets;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemmonitorservicemodule.AppStatus;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailService;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailServiceFeatureSetTypes;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.VoicemailConfigDelegate;
import com.cisco.jabber.setting.ResetPwdActivity;
import com.cisco.jabber.setting.SettingChildActivity;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.setting.VoicemailSetupFragment;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.provision.EventRecord;
import app.monitor.SystemMonitorServiceDelegate;
import app.notification.NotificationHelper;
import app.security.SecureBytes;
import app.startup.DynamicUIUtil;
import app.voicemail2.VoicemailServiceLogObserver;

public class VoicemailFeatureSet extends AbstractFeatureSet {

    /**
     * Set only when a register result is handled while the app status is WakeUpInBackground. It is
     * cleared at the start of every handleRegisterResult call, and while set, isRegisterSuccess
     * reports previousRegisterResult instead of lastRegisterResult.
     */
    private boolean vmInBackground = false;
    /**
     * While false, the next register result triggers showResetPasswordPrompt even if it equals
     * lastRegisterResult. It starts false and deleteAccount sets it back to false.
     */
    private boolean registerHandled = false;
    private final VoicemailService voicemailService;
    private VoicemailServiceLogObserver registerListener;
    private VoicemailError lastRegisterResult = VoicemailError.NoError;
    /**
     * Holds the result from before a background wake-up. It is updated only in the
     * WakeUpInBackground branch of handleRegisterResult, so in the foreground it can lag behind
     * lastRegisterResult.
     */
    private VoicemailError previousRegisterResult = VoicemailError.NoError;

    public VoicemailFeatureSet(SystemService systemService) {
        super(systemService);
        voicemailService = SFHelper.getVoicemailService();
    }

    private VoicemailConfigDelegate getConfigDelegate() {
        return JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate();
    }

    /**
     * Order matters here: the prompt check compares the new result with lastRegisterResult before
     * that field is overwritten, and registerHandled is set last so that the first result after
     * start-up or account deletion always reaches the prompt check.
     */
    private void handleRegisterResult() {
        final VoicemailError ret = voicemailService.getRegisterResult();
        Logger.warning(Logger.LoggerModule.VVM, this, "handleRegisterResult", "handleRegisterResult error: %s", ret);

        if (isProvisioned()) {
            JcfServiceManager.getInstance().getVoicemailServiceManager().onVoicemailProvisioned();
            Logger.debug(Logger.LoggerModule.VVM, this, "handleRegisterResult", "Credentials = %s", getCredentials().getUsername());
        }

        if (VoicemailError.NoError.equals(ret)) {
            // A successful registration re-arms the one-time credential dialog that
            // showResetPasswordPrompt turns off after showing it.
            JcfServiceManager.getInstance().getConfigManager().setConfigValue("ShowUpdateCredentialDlg4VM", "true");

            JcfServiceManager.getInstance().getVoicemailServiceManager()
                    .onVoicemailCredentialsValid();
        }

        vmInBackground= false;
        // For example, AuthenticationFailed arriving twice in a row prompts only once, unless
        // deleteAccount cleared registerHandled in between.
        if (lastRegisterResult != ret || !isRegisterHandled()) {
            if (JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().getAppStatus() == AppStatus.WakeUpInBackground) {

                // Keeps the result from before the background wake-up so that isRegisterSuccess
                // can still report it after lastRegisterResult is overwritten below.
                previousRegisterResult = lastRegisterResult;

                vmInBackground = true;
            }
            showResetPasswordPrompt();
        }

        lastRegisterResult = ret;

        setRegisterHandled(true);
        Logger.debug(Logger.LoggerModule.VVM, this, "handleRegisterResult", "current vm status %s, previous vm status %s" , lastRegisterResult.toString(), previousRegisterResult.toString());
    }

    /**
     * Builds the observer that initFeatureSetTypes attaches to the voicemail service, so each
     * register-result change runs handleRegisterResult.
     */
    private void createRegisterListener() {
        registerListener = new VoicemailServiceLogObserver() {
            @Override
            public void OnRegisterResultChanged() {
                super.OnRegisterResultChanged();
                Logger.warning(Logger.LoggerModule.VVM, this, "OnRegisterResultChanged", "OnRegisterResultChanged =%s", voicemailService.getRegisterResult().toString());

                handleRegisterResult();
            }
        };
    }

    // True when the voicemail settings page is currently shown.
    private boolean isVmSettingFrontPage() {
        Activity activity = JabberApplication.getCurrentActivity();
        if (activity != null) {
            // In dual-pane layout the settings screen nests the voicemail page as a child fragment
            // of the detail pane, so two fragment managers are walked. In single-pane layout the
            // page sits directly in a SettingChildActivity.
            if (DynamicUIUtil.isDualPane(activity) && activity instanceof SettingsActivity) {
                return ((BaseJabberActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.detail_frame).getChildFragmentManager()
                        .findFragmentById(R.id.about_detail) instanceof VoicemailSetupFragment;
            }
            return activity instanceof SettingChildActivity && ((BaseJabberActivity) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VoicemailSetupFragment;
        }
        return false;
    }

    /**
     * The prompt is skipped when credentials are reported missing, when SSO is bypassed or enabled
     * for this service, or when the voicemail settings page is already showing. Otherwise it
     * appears only for the four credential-related errors below.
     */
    private void showResetPasswordPrompt() {

        if (isCredentialMissing()) {
            return;
        }

        if (isSsoBypassed()) {
            return;
        }

        if (isSsoEnabledForService()) {
            return;
        }

        final VoicemailError ret = voicemailService.getRegisterResult();
        if (ret == VoicemailError.AuthenticationFailed
                || ret == VoicemailError.PasswordMustChange
                || ret == VoicemailError.PasswordExpired
                || ret == VoicemailError.EmptyCredentialsProvided) {

            Logger.debug(Logger.LoggerModule.VVM, this, "handleRegisterResult", "Authentication Failed");

            if (!isVmSettingFrontPage()) {
                // The config flag defaults to "true" and is set to "false" right after the prompt
                // appears, so the prompt shows once until a NoError result in handleRegisterResult
                // sets it back.
                final boolean isFirstTimePopup = Boolean.parseBoolean(JcfServiceManager.getInstance().getConfigManager().getConfig("ShowUpdateCredentialDlg4VM", "true"));
                final boolean isInForeground = JabberUtils.isJabberActive();// foreground
                if (isFirstTimePopup && isInForeground) {
                    JcfServiceManager.getInstance().getConfigManager().setConfigValue("ShowUpdateCredentialDlg4VM", "false");

                    Logger.debug(Logger.LoggerModule.TELEPHONY,
                            this, "showUpdateVMCredentialDialogIfNeeded", "pop up reset password dialog/notification for VM");
                    // Foreground state is read again here: a notification carrying a
                    // ResetPwdActivity intent is posted when the app is not active, and otherwise
                    // the activity is started with a delay. Both use type 4.
                    if (!JabberUtils.isJabberActive()) {
                        final Intent intent = new Intent(context, ResetPwdActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 4);
                        NotificationHelper.showUpdateCredentialsNotification(context, intent);
                    } else {
                        ResetPwdActivity.startDelayed(4);
                    }
                }

            }
        }
    }

    public void authenticate() {
        doAuthenticate();
    }

    /**
     * Auto authentication is switched off first and is switched back on only if the feature set is
     * started. When the account is invalid, voicemail mode is not provisioned or the service is
     * already registered, it stays off.
     */
    public void doAuthenticate() {
        JcfServiceManager.getInstance().getVoicemailServiceManager().setAutoAuthentication(false);
        boolean isRegistered = JcfServiceManager.getInstance().getVoicemailServiceManager().isRegistered();
        boolean isVmEnabled = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailAccountValid();
        boolean isVMModeProvisioned = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailModeProvisioned();

        if (isVmEnabled && isVMModeProvisioned && !isRegistered) {
            startFeatureSet();
            // set autoAuthentication to true after authentication has been called
            JcfServiceManager.getInstance().getVoicemailServiceManager().setAutoAuthentication(true);
        }
        Logger.debug(Logger.LoggerModule.VVM, this, "doAuthenticate", "doAuthenticateAction " + ", getUseCredentialsFrom = %s", getCredentials().getUseCredentialsFrom());
    }

    /**
     * Each guard returns early in turn: feature set not started, account invalid, no network, or
     * app woken in background. A reconnect is requested only when the last register result is an
     * error, so a registered service is left alone.
     */
    public void doForceReconnect() {
        if (!isStarted()) {
            Logger.debug(Logger.LoggerModule.VVM, this, "doForceReconnect", "featuresets is not started!");
            return;
        }

        if (!getConfigDelegate().isVoicemailAccountValid()) {
            Logger.debug(Logger.LoggerModule.VVM, this, "doForceReconnect", "Voicemail account not exist or not enabled, will not reconnect!");
            return;
        }

        if (!JabberUtils.isNetworkConnected()) {
            Logger.debug(Logger.LoggerModule.VVM, this, "doForceReconnect", "Network is not in corporate network, voicemail will not reconnect!");
            return;
        }

        if (JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().getAppStatus() == AppStatus.WakeUpInBackground)
        {
            Logger.debug(Logger.LoggerModule.VVM, this, "doForceReconnect", "the device is in WakeUpInBackground, voicemail will not reconnect!");
            return ;
        }

        if (voicemailService.getRegisterResult() != VoicemailError.NoError) {
            Logger.debug(Logger.LoggerModule.VVM, this, "doForceReconnect", null);
            voicemailService.reconnectOnDemand(false);
        }
    }

    /**
     * Turns auto authentication on at once but posts the reconnect to the shared handler, so it
     * runs about one second later on the handler's thread.
     */
    public void doInvalidCertReconnect() {
        Logger.debug(Logger.LoggerModule.VVM, this, "doInvalidCertReconnect", (String)null);
        JcfServiceManager.getInstance().getVoicemailServiceManager().setAutoAuthentication(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JcfServiceManager.getInstance().getVoicemailServiceManager().reconnect();
            }
        }, 1000);
    }

    /**
     * The primary server is stored in config before the credentials are passed to
     * updateCredentials. The feature set is started only if it is not already running; a running
     * one just receives the new credentials.
     */
    public void loginWithCredentials(String username, SecureBytes password, String server, boolean isSecure) {
        getConfigDelegate().setVoicemailPrimaryServer(server);

        EventRecord er = new EventRecord();
        er.username = username;
        er.password = password;
        er.secure = isSecure;
        // Uses this class's fixed authenticator id from getAuthId.
        er.authenticatorId = getAuthId();
        er.server = server;

        updateCredentials(er);
        if (!isStarted()) {
            startFeatureSet();
        }
    }

    /**
     * Unlike doAuthenticate, this turns auto authentication on unconditionally, even when the
     * guards in doForceReconnect then skip the reconnect.
     */
    public void doReconnect() {
        Logger.debug(Logger.LoggerModule.VVM, this, "doReconnect", "doReconnect for network disconnect/connect or manual reconnect");
        JcfServiceManager.getInstance().getVoicemailServiceManager().setAutoAuthentication(true);
        doForceReconnect();
    }

    /**
     * True only when chat is available, SSO is not enabled for this service, the voicemail
     * username is empty and the phone password is not empty. A true result makes
     * showResetPasswordPrompt return without prompting.
     */
    public boolean isCredentialMissing() {
        boolean isUsernameEmpty = TextUtils.isEmpty(JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().getUsername());
        boolean isPasswordEmpty =  JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isPasswordEmpty();
        return ChatUtils.isChatAvailable() && !isSsoEnabledForService() && isUsernameEmpty && !isPasswordEmpty;
    }

    public boolean isRegisterHandled() {
        return registerHandled;
    }

    public boolean isProvisioned() {
        final boolean ret = VoicemailError.NoError == voicemailService.getRegisterResult();
        Logger.debug(Logger.LoggerModule.VVM, this, "isProvisioned", "%s", ret);
        return ret;
    }

    /**
     * Reads the fields cached by handleRegisterResult rather than querying the service. For
     * example, with previous NoError and a background wake that produced AuthenticationFailed,
     * vmInBackground is true and the result is true. It is always false when there is no network
     * or voicemail is disabled.
     */
    public boolean isRegisterSuccess() {
        boolean result = false;

        boolean isVoicemailEnabled = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().isVoicemailEnabled();

        boolean isNetworkConnect = JabberUtils.isNetworkConnected();

        Logger.debug(Logger.LoggerModule.VVM, this, "isRegisterSuccess", "isNetworkConnect: %b, isVmDisInBackground: %b, current vm status: %s, previous vm status: %s"
                , isNetworkConnect, vmInBackground, lastRegisterResult.toString(), previousRegisterResult.toString());

        if (isNetworkConnect && isVoicemailEnabled) {
            if (vmInBackground) {
                result = (previousRegisterResult == VoicemailError.NoError);
            } else {
                result = (lastRegisterResult == VoicemailError.NoError);
            }
        }
        return result;
    }

    public void setRegisterHandled(boolean handled) {
        registerHandled = handled;
    }

    public void setVoicemailEnabled(boolean isEnabled) {
        if (!isEnabled) {
            JcfServiceManager.getInstance().getVoicemailServiceManager().disable();
        } else {
            JcfServiceManager.getInstance().getVoicemailServiceManager().enable();
        }
    }

    /**
     * Clearing registerHandled means the first register result after a new login reaches
     * showResetPasswordPrompt even if it matches the old lastRegisterResult.
     */
    @Override
    public void deleteAccount() {
        super.deleteAccount();

        JcfServiceManager.getInstance().getVoicemailServiceManager().clearAccount();
        JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().setVoicemailAccountValid(false);
        setRegisterHandled(false);
    }

    @Override
    public long getAuthId() {
        // Returns a fixed id that loginWithCredentials stores as the authenticatorId of the
        // credentials record.
        return 1404L;
    }

    @Override
    protected void initFeatureSetTypes(){
        // The null check on registerListener attaches the observer only once, even though this
        // method can run again. featureSetIds is rebuilt on every call with the single Voicemail
        // type.
        if (voicemailService != null && registerListener == null) {
            createRegisterListener();
            voicemailService.addObserver(registerListener);
        }
        featureSetIds = new UnsignedIntVector();
        featureSetIds.add(VoicemailServiceFeatureSetTypes.Voicemail.swigValue());
    }

    @Override
    public boolean canStartFeatureSet(){
        SystemMonitorServiceDelegate sysMonitorService = JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate();
        // Starting is also refused while the app is woken in the background, on top of the base
        // class rules.
        return super.canStartFeatureSet() && !sysMonitorService.isWakeUpInBackground();
    }

    @Override
    public boolean isSsoBypassed() {
        String credentialFrom = JcfServiceManager.getInstance().getConfigManager().getVoicemailConfigDelegate().getVoicemailCredentialsSource();
        // Matches case-insensitively against four credential sources, and returns true only if the
        // base class's available flag is also set.
        boolean result = credentialFrom.equalsIgnoreCase("contact")
                || credentialFrom.equalsIgnoreCase("phone")
                || credentialFrom.equalsIgnoreCase("presence")
                || credentialFrom.equalsIgnoreCase("webconf");

        boolean isPrimaryReady = available;

        Logger.debug(Logger.LoggerModule.VVM, this, "isSyncedCrendential", "vm credential from = %s,result =%s, isPrimaryReady=%s", credentialFrom, result, isPrimaryReady);

        return result && isPrimaryReady;
    }
}
