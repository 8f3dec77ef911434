/*
 * Manages the settings screen for the messaging or contact-service account. It caches the service
 * managers in onCreate, registers as a credentials listener and EventBus subscriber in
 * onViewCreated, and removes both in onDestroyView. Credential callbacks, IMPConnectionState
 * events and onResume all lead to updateConnectionBar, which picks the banner from the connection
 * state, the network and the credential state. initContent sets up the form for a WebEx server,
 * Teams mode or a presence server. submitAccount stores a new password and shows a loading
 * indicator, which those callbacks later hide.
 */
package com.cisco.jabber.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.IPAddressFamily;
import com.cisco.jabber.jcf.systemservicemodule.ServerConnectionStatus;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.system.networkdiagnose.ImpNetworkDiagnoseActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.security.SecureBytes;
import telemetry.TelemetryReporter;
import app.startup.DialogUtils;
import app.startup.ToastHelper;

public class InstantMessengerSettingsFragment extends AccountSettingFragment implements SystemServiceManager.CredentialsListener {

    /**
     * Set in onCreate and read by updateConnectionBar, isInputValid and updatePassword.
     */
    LifeCycleManager lifeCycleManager;

    private SettingsDelegate settingsDelegate;
    private SystemServiceManager systemServiceManager;
    private ResetJabberHelper resetHelper;
    private TextView forgotPasswordLink;
    /**
     * An SSO session is renewed only when a network is available. Otherwise a short warning toast
     * is shown.
     */
    private final View.OnClickListener renewSessionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkConnectionAvailable()) {
                JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().renewSSOSession();
            } else {
                ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
            }

        }
    };
    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getResetHelper().resetJabber(R.string.resetting_jabber);
        }
    };

    /**
     * Created on first use from the current activity. synchronized makes sure that concurrent
     * callers share one helper.
     */
    private synchronized ResetJabberHelper getResetHelper() {

        if (resetHelper == null) {
            resetHelper = new ResetJabberHelper(getActivity());
        }
        return resetHelper;

    }

    private void updateConnectionBar() {
        // The banner may not be bound yet when a callback arrives early, so nothing is done.
        if (connectBar == null) {
            return;
        }
        // Progress is cleared first, and only the CONNECTING case turns it back on.
        showConnectProgress(false);
        boolean isIm = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();
        IMPConnectionState state = JcfServiceManager.getInstance().getSystemServiceManager().getImpConnectionState();

        switch (state) {
            case CONNECTING:
                showConnectProgress(true);
                if (isIm) {
                    connectBar.setConnectText(R.string.connecting_im_server);
                } else {
                    connectBar.setConnectText(R.string.connecting_contact_service);
                }
                break;
            case CONNECTED:
                connectBar.hide();
                break;
            case DISCONNECTED:
                // The order of checks matters: MRA policy first, then no network, and only then
                // the credential state.
                if (ServerConnectionStatus.DisabledByMRAPolicy == ChatUtils.getServerConnectionStatus()) {
                    connectBar.setConnectText(R.string.service_disabled_over_mra);

                } else if (!NetworkUtils.isNetworkConnectionAvailable()) {
                    connectBar.setConnectText(R.string.no_network);
                } else {

                    Credentials credentials = lifeCycleManager.getCredentials();
                    // Missing credentials get the same wrong-credential text as rejected ones.
                    if (credentials == null) {
                        if (isIm) {
                            connectBar.setConnectText(R.string.im_wrong_credential);
                        } else {
                            connectBar.setConnectText(R.string.contact_wrong_credential);
                        }
                    } else if (!credentials.getVerified()) {
                        // An expired SSO session gets a "new session" action instead of a
                        // credential error.
                        if (credentials.getIsSSOEnabled() && lifeCycleManager.getSSOSessionState() == SingleSignOnSessionState.EXPIRED) {
                            Logger.warn(Logger.LoggerModule.JABBER, InstantMessengerSettingsFragment.class, "updateConnectionBar", "Session expired.");
                            connectBar.showActionText(getString(R.string.session_expired_with_dot),
                                    getString(R.string.new_session), renewSessionListener);
                        } else if (isIm) {
                            Logger.warn(Logger.LoggerModule.JABBER,
                                    InstantMessengerSettingsFragment.class,
                                    "updateConnectionBar",
                                    "Invalid credentials isSso=" + credentials.getIsSSOEnabled() + ", sso states=" + lifeCycleManager.getSSOSessionState().toString()
                            );
                            connectBar.setConnectText(R.string.im_wrong_credential);
                        } else {
                            Logger.warn(
                                    Logger.LoggerModule.JABBER, InstantMessengerSettingsFragment.class,
                                    "updateConnectionBar",
                                    "Invalid credentials for Contact isSso=" + credentials.getIsSSOEnabled() + ", sso states=" + lifeCycleManager.getSSOSessionState().toString()
                            );
                            connectBar.setConnectText(R.string.contact_wrong_credential);
                        }
                    } else {
                        // Credentials are verified but the connection is still down, so a
                        // diagnostic action is offered.
                        View.OnClickListener errorListener = new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Map<String, String> hashMap = new HashMap<>();
                                hashMap.put("diagnose_after_signed_in", "TRUE");

                                Context context = getActivity();
                                Intent intent = new Intent(context, ImpNetworkDiagnoseActivity.class);

                                // WebEx servers and other servers get different auth_id extras and
                                // different telemetry service labels.
                                if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isWebExServer()) {
                                    intent.putExtra("auth_id", 1201);
                                    hashMap.put("diagnose_service", "WebEx");
                                } else {
                                    intent.putExtra("auth_id", 1200);
                                    hashMap.put("diagnose_service", "CUP");
                                }
                                TelemetryReporter.sendEventWithProperties("diagnose_error", hashMap);
                                context.startActivity(intent);
                            }
                        };

                        connectBar.showActionText(getString(R.string.cannot_connect_server),
                                getString(R.string.diagnose_err), errorListener);
                    }
                }
                break;
            // Any other state leaves the banner text as it is, with progress already turned off.
            default:

        }
    }

    private void updateIpMode() {
        // Only non-WebEx servers show an IP mode tag. The WebEx path in initContent sets the tag
        // to null.
        if (!settingsDelegate.isWebExServer()) {
            IPAddressFamily ipAddrAddressFamily = JcfServiceManager.getInstance().getSystemServiceManager().getIpMode();
            Logger.info(Logger.LoggerModule.JABBER, InstantMessengerSettingsFragment.class, "onConnected", "Cup server connected, dynamically update IP mode: %s", ipAddrAddressFamily);
            updateServer1Tag(ipAddrAddressFamily);
        }
    }

    @Override
    public void onCredentialVerified() {
        Logger.debug(Logger.LoggerModule.JABBER, InstantMessengerSettingsFragment.class, "onCredentialVerified", null);
        // This hides the loading indicator started by updatePassword once the server answers.
        if (isLoading()) {
            hideLoading();
        }
        updateConnectionBar();
    }

    @Override
    protected void submitAccount() {
        updatePassword();
        // The button is disabled once the password has been submitted.
        accountButton.setEnabled(false);
    }

    @Override
    public void onCredentialUnverified() {
        Logger.debug(Logger.LoggerModule.JABBER, InstantMessengerSettingsFragment.class, "onCredentialUnverified", null);
        if (isLoading()) {
            hideLoading();
        }

        updateConnectionBar();
    }

    @Override
    protected void bindViews(View view) {
        super.bindViews(view);
        forgotPasswordLink = (TextView) view.findViewById(R.id.forgot_password);
    }

    @Override
    protected boolean isInputValid() {
        // && binds tighter than ||, so this reads as sso || (password valid && network). SSO
        // accounts always pass. Without SSO, the placeholder "password" fails and "secret" passes
        // only when online.
        return lifeCycleManager.isSsoEnabled() ||
                !(passwordInput.getText().toString().isEmpty()
                        || passwordInput.getText().toString().equals("password"))
                && NetworkUtils.isNetworkConnectionAvailable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are cached so that later callbacks do not look them up again.
        systemServiceManager = JcfServiceManager.getInstance().getSystemServiceManager();
        lifeCycleManager = systemServiceManager.getLifeCycleManager();
        settingsDelegate = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
    }

    @Override
    public void onDestroy() {

        // The helper exists only if a reset was started.
        if (resetHelper != null) {
            resetHelper.dismissAndUnregister();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isLoading()) {
            hideLoading();
        }
        // This mirrors the registrations in onViewCreated, so callbacks reach this fragment only
        // while it has a view.
        systemServiceManager.removeCredentialsListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState state) {
        if (isLoading()) {
            hideLoading();
        }
        updateIpMode();
        updateConnectionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connection state may have changed while paused, so the banner is rebuilt.
        updateConnectionBar();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        systemServiceManager.addCredentialsListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initContent() {

        // basic UI setting
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            if (ChatUtils.isTeamsMode()) {
                // Teams mode uses the messaging title instead of the presence account title.
                setTitleRes(R.string.messaging);
            } else {
                setTitleRes(R.string.imp_account_title);
            }
        } else {
            setTitleRes(R.string.contact_account_title);
        }

        LifeCycleManager manager = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();

        // The stored username is filled in read-only. With no credentials the field stays empty.
        Credentials cradentials = manager.getCredentials();
        if (cradentials != null) {
            usernameInput.setText(cradentials.getUsername());
        }

        if (settingsDelegate.isWebExServer()) {
            signInDescription.setText(R.string.webex_account);
            server1Container.setVisibility(View.GONE);
            forgotPasswordLink.setVisibility(View.VISIBLE);
            forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Locale locale = Locale.getDefault();
                        // LangID is made from the default locale, for example "en_US".
                        Uri uri = Uri.parse(String.format(
                                "https://www.webex.com/go/connect_forgot_pw?LangID=%s",
                                locale.getLanguage() + "_" + locale.getCountry()));
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(it);
                    } catch (Exception e) {
                        DialogUtils.showMessage(
                                InstantMessengerSettingsFragment.this.getActivity(),
                                InstantMessengerSettingsFragment.this.getActivity().getString(
                                        R.string.signin_reset_password_fail),
                                InstantMessengerSettingsFragment.this.getActivity().getString(
                                        R.string.signin_reset_password_no_browser));
                    }
                }
            });
            updateServer1Tag(null);
        } else if (ChatUtils.isTeamsMode()) {
            signInDescription.setVisibility(View.GONE);
            server1Container.setVisibility(View.GONE);
            forgotPasswordLink.setVisibility(View.GONE);
        } else {


            if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
                signInDescription.setText(R.string.cup_account);
            } else {
                signInDescription.setText(R.string.contact_account);
            }
            // A presence server shows its address and current IP mode tag.
            server1Input.setText(settingsDelegate.getPresenceServerAddress(true));
            updateServer1Tag(JcfServiceManager.getInstance().getSystemServiceManager().getIpMode());
            forgotPasswordLink.setVisibility(View.GONE);

        }

        usernameInput.setEnabled(false);
        // The literal "password" fills the field. isInputValid rejects it, so an untouched field
        // cannot be submitted.
        passwordInput.setText("password");

        // With SSO the password cannot be edited, and the account button becomes the reset action.
        // Without SSO a separate reset button appears, and the account button starts disabled.
        if (manager.isSsoEnabled()) {
            passwordInput.setEnabled(false);
            resetButton.setVisibility(View.GONE);
            accountButton.setText(getString(R.string.reset_jabber_4_btn));
            accountButton.setBackgroundResource(R.drawable.settings_button_reset_bg);
            accountButton.setOnClickListener(resetListener);
        } else {
            passwordInput.setEnabled(true);
            accountButton.setEnabled(false);
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setOnClickListener(resetListener);
        }

        // The second server row is hidden in all three modes.
        server2Container.setVisibility(View.GONE);

    }

    public void updatePassword() {
        // The last auth id finds the stored password. It is narrowed to int for the lookup.
        long authId = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getLastAuthId();
        byte[] oldPwd = SFHelper.getSecurePasswordFromCredentials((int) authId);
        SecureBytes newPwd;
        newPwd = JabberUtils.toSecureBufferFromEditText(passwordInput);

        //return if passwords are the same
        if (newPwd.equals(new SecureBytes(oldPwd))) {
            // The password has not changed, so nothing is sent and the button is disabled again.
            accountButton.setEnabled(false);
            return;
        }

        Credentials cradentials = lifeCycleManager.getCredentials();
        // The existing username is kept and only the password is replaced.
        if (null != cradentials) {
            SFHelper.SecureUpdateCredentials(cradentials.getUsername(),
                    newPwd.getBytes(), newPwd.getBytes().length, authId,
                    true, false);

            //clean buffer
            SecureBytes.wipe(oldPwd);
        }

        // Loading stays visible until a credential callback or connection event hides it. The
        // banner is hidden meanwhile.
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            showLoading(R.string.connecting_im_server);
        } else {
            showLoading(R.string.connecting_contact_service);
        }
        connectBar.setVisibility(View.GONE);
    }
}
