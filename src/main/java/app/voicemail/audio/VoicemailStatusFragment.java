/*
 * Shows the voicemail connection status: a connecting indicator when voicemail is loaded, online
 * and error-free, and otherwise error text with a reconnect link and area. refreshView recomputes
 * everything from voicemailService, voicemailFeatures and network state. It runs in onStart, on
 * telephony status changes, on register results, and on config changes to three server keys.
 * onAttach gathers the services and onCreateView the views, and refreshView needs both. Listeners
 * and the EventBus subscription are added in onStart and removed in onStop.
 */
package app.voicemail.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.app.Constants;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.featuresets.AbstractFeatureSet;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.featuresets.VoicemailFeatureSet;
import com.cisco.jabber.service.vvm.VoicemailListManager;
import com.cisco.jabber.setting.SettingId;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.utils.ResourceUtils;

import app.startup.ToastHelper;
import app.ui.links.ColoredLinkSpan;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoicemailStatusFragment
        extends BaseFragment
        implements TelephonyFeatureSet.TelephonyStatusListener, VoicemailListManager.VoicemailListListener {

    private View reconnectArea;
    private View connectingIndicator;
    private TextView errorText;
    private View.OnClickListener retryClickListener;
    private TelephonyFeatureSet featureSetManager;
    private VoicemailFeatureSet voicemailFeatures;
    private VoicemailListManager voicemailService;
    /**
     * Cached result of JabberUtils.checkAppStatus; UNKNOWN makes the next updateRetryLink run the
     * check again.
     */
    private Constants.TriBool linkEnabled = Constants.TriBool.UNKNOWN;

    /**
     * Maps a voicemail error to a message resource, starting from the authentication-failed
     * message. The id returned also picks the action the retry listener takes, so changing a
     * mapping changes what a tap does. For example, NetworkTimeout gives the network-timeout
     * message, and a tap then ends in doReconnect.
     */
    private int getErrorMessageResId(VoicemailError error) {
        int code = error.swigValue();
        int messageId = R.string.vvm_error_authentication_failed_message;
        if (code == VoicemailError.AuthenticationFailed.swigValue()) {
            // The same AuthenticationFailed error shows a different message, and leads to session
            // renewal on retry, when isSsoEnabledForService is true.
            if (voicemailFeatures.isSsoEnabledForService()) {
                messageId = R.string.voicemail_stop_working;
            } else {
                messageId = R.string.vvm_error_authentication_failed_message;
            }
        } else if (error.swigValue() == VoicemailError.ServerOrPortUnreachable.swigValue()) {
            messageId = R.string.vvm_error_authentication_failed_message;
        } else if (error.swigValue() == VoicemailError.OperationTimeout.swigValue() ||
                error.swigValue() == VoicemailError.NetworkTimeout.swigValue()) {
            messageId = R.string.vvm_error_network_timeout_message;
        } else if (error.swigValue() == VoicemailError.PasswordExpired.swigValue() ||
                error.swigValue() == VoicemailError.PasswordMustChange.swigValue()) {
            messageId = R.string.vvm_error_password_expired_message;
        } else if (error.swigValue() == VoicemailError.VersionError.swigValue()) {
            messageId = R.string.vvm_error_network_timeout_message;
        } else if (error.swigValue() == VoicemailError.NotFound.swigValue()) {
            messageId = R.string.vvm_error_authentication_failed_message;
        } else if (error.swigValue() == VoicemailError.InvalidClientCertificate.swigValue()) {
            messageId = R.string.invalid_cert_error;
        } else if (error.swigValue() == VoicemailError.EmptyCredentialsProvided.swigValue()) {
            // With credentials missing, the generic authentication message is shown; otherwise the
            // account-empty message, whose retry opens voicemail settings.
            if (voicemailFeatures.isCredentialMissing()) {
                messageId = R.string.vvm_error_authentication_failed_message;
            } else {
                messageId = R.string.vvm_error_account_empty;
            }
        } else if(VoicemailError.DisabledByMRAPolicy == error) {
            messageId = R.string.service_disabled_over_mra;
        } else if (error.swigValue() != VoicemailError.NoError.swigValue()) {
            messageId = R.string.vvm_error_authentication_failed_message;
        } else {
            messageId = R.string.vvm_error_network_message;
        }
        return messageId;
    }

    /**
     * Created once and shared by errorText and the link span. Clicks are decoded from the view's
     * Integer tag, which updateRetryLink or the span sets to the message resource id before the
     * click.
     */
    private View.OnClickListener getRetryClickListener() {
        if (retryClickListener == null) {
            retryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int errorMessageId = (Integer) v.getTag();
                    if (NetworkUtils.isNetworkConnectionAvailable()) {
                        AbstractFeatureSet.FeatureSetState state = voicemailFeatures.getState();
                        Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "getFeatureSetState", state.toString());
                        // A feature set still IN_PROGRESS only reactivates the list manager,
                        // whatever the message. Otherwise the message id chooses the action:
                        // certificate reconnect, session renewal, voicemail settings, or a plain
                        // doReconnect.
                        if (state == AbstractFeatureSet.FeatureSetState.IN_PROGRESS) {
                            Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "vvm FeatureSet IN_PROGRESS", null);
                            voicemailService.setActive(true);
                        } else if (R.string.invalid_cert_error == errorMessageId) {
                            Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "invalid_cert_error reconnect", null);
                            voicemailFeatures.doInvalidCertReconnect();
                        } else if (R.string.voicemail_stop_working == errorMessageId) {
                            Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "voicemail_stop_working reconnect", null);
                            JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().renewSSOSession();
                        } else if (R.string.vvm_error_account_empty == errorMessageId) {
                            Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "vvm_error_account_empty:onClick", null);
                            SettingsActivity.start(getActivity(), SettingId.voice_mail_settings);
                        } else {
                            Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "manual reconnect", null);
                            voicemailFeatures.doReconnect();
                        }
                    } else {
                        Logger.debug(Logger.LoggerModule.VVM, VoicemailStatusFragment.this, "no internet connection", null);
                        ToastHelper.makeWarningToastFromResource(getActivity(),
                                R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
        return retryClickListener;
    }

    private boolean isVoicemailReady() {
        final boolean networkAvailable = NetworkUtils.isNetworkConnectionAvailable();
        return voicemailService.isLoaded() && networkAvailable;
    }

    private boolean shouldShowReconnect() {
        boolean hasError = VoicemailError.NoError != voicemailService.getLastError();
        boolean networkAvailable = NetworkUtils.isNetworkConnectionAvailable();

        // Reconnect is shown either when no network is available or when an error exists and
        // registration has not succeeded. For example, with an error, isRegisterSuccess true and
        // the network up, it returns false and the area is hidden.
        return (hasError && !voicemailFeatures.isRegisterSuccess()) || !networkAvailable;
    }

    private void updateRetryLink(int errorId) {
        if (Constants.TriBool.UNKNOWN == linkEnabled) {
            boolean enabled = JabberUtils.checkAppStatus(getActivity());
            linkEnabled = Constants.TriBool.fromBoolean(enabled);
        }

        // When the check fails, the click listener is removed and errorText is made non-clickable.
        if (linkEnabled.isTrue()) {
            errorText.setTag(errorId);
            errorText.setOnClickListener(getRetryClickListener());
        } else {
            errorText.setOnClickListener(null);
            errorText.setClickable(false);
        }
    }

    /**
     * Set the error message into the field and replace some "reconnect" text with
     * a link/button for convenience of the user.
     */
    private void showErrorMessage(final int messageId) {
        String error = getString(messageId);
        // The MRA-disabled message and the missing-credential case get plain text without a link.
        if (R.string.service_disabled_over_mra == messageId) {
            errorText.setText(error);
        } else if (voicemailFeatures.isCredentialMissing()) {
            errorText.setText(messageId);
        } else {
            ColoredLinkSpan span = new ColoredLinkSpan(ResourceUtils.getColor(R.color.link_color), false) {
                @Override
                public void onClick(View widget) {
                    errorText.setTag(messageId);
                    getRetryClickListener().onClick(widget);
                }
            };

            String reconnect = getString(R.string.reconnect);
            if (R.string.voicemail_stop_working == messageId) {
                reconnect = getString(R.string.new_session);
            } else if (R.string.vvm_error_account_empty == messageId) {
                reconnect = getString(R.string.enter_voicemail_account);
            }
            // The span covers only the action word after the separating space: for error "Failed."
            // and "Reconnect", the text is 17 characters and the span runs from 8 to 17.
            JabberUtils.setClickableSpanText(errorText, span, error + " " + reconnect,
                    error.length() + 1, (error + reconnect).length() + 1);
        }
        // Runs for every branch, so with the app check passing, the whole text view also acts as
        // the retry control.
        updateRetryLink(messageId);
    }

    private void refreshErrorMessage() {
        VoicemailError lastError = voicemailService.getLastError();
        Logger.debug(Logger.LoggerModule.VVM, this, "setErrorMsg", "Error message: %s", lastError);
        // No network wins over any error. With network and NoError the text is left as it was.
        if (!NetworkUtils.isNetworkConnectionAvailable()) {
            showNoNetworkMessage();
        } else if (lastError != VoicemailError.NoError) {
            showErrorMessage(getErrorMessageResId(lastError));
        }
    }

    private void showNoNetworkMessage() {
        errorText.setText(R.string.no_network);
    }

    private void showConnectingState(boolean visible) {
        if (visible) {
            connectingIndicator.setVisibility(View.VISIBLE);
            reconnectArea.setVisibility(View.INVISIBLE);
        } else {
            connectingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private void showReconnectState(boolean show) {
        if (show) {
            reconnectArea.setVisibility(View.VISIBLE);
            connectingIndicator.setVisibility(View.INVISIBLE);
            Logger.debug(Logger.LoggerModule.VVM, this, "showReconnect", "reconnect...");
        } else {
            reconnectArea.setVisibility(View.INVISIBLE);
            connectingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the message text first, then shows either the connecting indicator or, when not
     * ready or sign-in failed, the reconnect area.
     */
    private void refreshView() {
        refreshErrorMessage();
        // Connecting is shown only when loaded, online and error-free. Otherwise
        // shouldShowReconnect decides, and false hides both the reconnect area and the indicator.
        if (isVoicemailReady() && voicemailService.getLastError() == VoicemailError.NoError) {
            showConnectingState(true);
        } else {
            showReconnectState(shouldShowReconnect());
        }
    }

    @Override
    public void onRegisterResult(boolean loggedIn, VoicemailError error) {
        this.refreshView();
    }

    @Override
    public void notifyStatusChanged() {
        this.refreshView();
    }

    @Override
    public void onServiceStopped() {
    }

    @Override
    public void onVoicemailChanged() {
    }

    @Override
    public void onConversationsChanged() {
    }


    //==================================================================================
    // Fragment lifecycle methods
    //==================================================================================
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Service references are fetched here, so they exist before onStart registers listeners
        // and calls refreshView.
        super.onAttach(activity);
        JcfServiceManager serviceManager = JcfServiceManager.getInstance();
        voicemailFeatures = serviceManager.getSystemServiceManager().getVoicemailFeatureSet();
        voicemailService = serviceManager.getVoicemailServiceManager().getVoicemailListManager();
        featureSetManager = serviceManager.getSystemServiceManager().getTelephonyFeatureSet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three views that refreshView touches are found here; they must exist before onStart
        // refreshes.
        View rootView = inflater.inflate(R.layout.vvm_loading_page_2, container, false);
        reconnectArea = rootView.findViewById(R.id.message_setting_vvm_reset_area);
        connectingIndicator = rootView.findViewById(R.id.connecting);
        errorText = (TextView) rootView.findViewById(R.id.message_setting_vvm_reset_txt);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigChangedEvent event) {
        // Only these three config keys trigger a refresh; the MAIN thread mode keeps the view
        // updates on the main thread.
        if (event.hasKey("VoicemailPrimaryServer") ||
                event.hasKey("VVM_Mailstore_Server_0") ||
                event.hasKey("Customize_Phone_Server")) {
            this.refreshView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        featureSetManager.addStatusListener(this);
        voicemailService.addListener(this);
        refreshView();
        // Cleared after the refresh above, so the next updateRetryLink runs checkAppStatus again.
        linkEnabled = Constants.TriBool.UNKNOWN;
        // Registered in onStart and unregistered in onStop, so events only arrive while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        featureSetManager.removeStatusListener(this);
        voicemailService.removeListener(this);
        EventBus.getDefault().unregister(this);
    }

}
