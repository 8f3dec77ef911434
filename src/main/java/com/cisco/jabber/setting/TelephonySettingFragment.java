/*
 * Builds the settings screen where the user signs the phone service in, watches its connection
 * state and turns it on or off. onAttach fetches the feature set, the controller and the phone
 * config delegate from JcfServiceManager. onResume registers the fragment as a status listener and
 * on EventBus, and onPause undoes both and cancels pending work. Each status change runs updateUI,
 * which sets the inputs through refreshInputState and picks a connect-bar message from the status
 * and error codes through showErrorState. One Handler runs the delayed checks that settle the
 * status from the controller, and the static finishOnConnected flag lets a successful sign-in
 * close the host activity.
 */
package com.cisco.jabber.setting;

import app.compat.AccessibilityUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.compat.ViewUtils;
import app.startup.ToastHelper;
import com.cisco.im.intune.R;
import com.cisco.jabber.app.E911NotificationActivity;
import com.cisco.jabber.app.PhoneVerificationController;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.config.delegate.PhoneConfigDelegate;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.system.networkdiagnose.TelephonyNetworkDiagnoseActivity;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.utils.TelephonyUtil;
import com.cisco.jabber.widget.SwitchCompatView;

import app.security.SecureBytes;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import telemetry.TelemetryReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is a status listener only between onResume and onPause, so notifyStatusChanged runs
 * only in that window.
 */
public class TelephonySettingFragment extends AccountSettingFragment implements
		TelephonyFeatureSet.TelephonyStatusListener {

	/**
	 * These three fields are set in onAttach, and every other method assumes they are non-null.
	 */
	private TelephonyFeatureSet telephonyFeatureSet;
	private TelephonyController telephonyService;
	private PhoneConfigDelegate configDelegate;

	/**
	 * Stays null until a reset is requested through getProgressDialog, which is why onDestroy
	 * checks it for null.
	 */
	private ResetJabberHelper progressDialog;

	private PhoneVerificationController settingsHelper;
	/**
	 * Static, so all instances share it and it outlives the fragment; submitAccount sets it and
	 * notifyStatusChanged clears it once the status reaches 2001.
	 */
	private static boolean finishOnConnected;

	/**
	 * Bound to the Looper of the thread that constructs the fragment; onPause removes runnables by
	 * identity, so the same runnable instances must always be posted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Offered only when the SSO session has expired; it renews the session when a network is
	 * available, and otherwise shows a warning toast.
	 */
	private final View.OnClickListener newSessionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NetworkUtils.isNetworkConnectionAvailable()) {
				JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().renewSSOSession();
			} else {
				ToastHelper.makeWarningToastFromResource(getActivity(),
						R.string.no_network_conn_text96, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Returns true after posting E911PromptEvent when the notification is due, so reconnect stops
	 * and lets that prompt come first.
	 */
	private boolean tryPostTelephonyEvent() {
		if (TelephonyUtil.shouldShowE911Notification()) {
			EventBus.getDefault().post(new TelephonyController.E911PromptEvent());
			return true;
        }
        return false;
    }

	/**
	 * Sets status 2002 and queues telephonyStatusCheck so the controller's real state replaces it
	 * a second later.
	 */
	private void onSignInStarted() {
		telephonyFeatureSet.setTelephonyStatus(2002);
		scheduleStatusCheck();
	}

	/**
	 * Action link for error 3012 in showErrorState.
	 */
	private final View.OnClickListener callingOptionsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingsActivity.start(getActivity(), SettingId.calling_options_settings);
		}
	};

	/**
	 * Action link for error 3013 in showErrorState.
	 */
	private final View.OnClickListener e911Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openE911Notification();
		}
	};

	/**
	 * initContent attaches this to accountButton or resetButton, depending on whether the service
	 * uses SSO.
	 */
	private View.OnClickListener resetListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			//reset dialog
			getProgressDialog().resetJabber(R.string.resetting_jabber);
		}
	};

	/**
	 * The username comes from the stored credentials, and the password field gets the asterisk
	 * placeholder only when a password is stored. The CCMCIP field is filled only when that server
	 * is supported, while the TFTP field is always filled, and each server's IP-mode tag is
	 * refreshed.
	 */
	private void fillAccountInfo() {
		Credentials credentials = telephonyFeatureSet.getCredentials();
		if (credentials != null) {
			usernameInput.setText(credentials.getUsername());
			if (!telephonyFeatureSet.isPasswordEmpty()) {
				passwordInput.setText("********");
			}
			Logger.debug(LoggerModule.TELEPHONY, this, "fillAccountInfo", "credentials != null");
		}

		if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isCcmcipServerSupported()) {
			String ccmcipServer = configDelegate.getCcmcipServer();
			server2Input.setText(configDelegate.getCcmcipServer());
			Logger.debug(LoggerModule.TELEPHONY, this, "fillAccountInfo", "CCMCIPServer address: %s", ccmcipServer);
			updateCcmcipServerTag(ccmcipServer);
		}

		String tftpServer = configDelegate.getTftpServer();
		server1Input.setText(configDelegate.getTftpServer());
		Logger.debug(LoggerModule.TELEPHONY, this, "fillAccountInfo", "TPTP Server address: %s", tftpServer);
		updateTftpServerTag(tftpServer);
	}

	/**
	 * Synchronized lazy creation keeps a single helper, the same one onDestroy later dismisses.
	 */
	private synchronized ResetJabberHelper getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ResetJabberHelper(getActivity());
		}
		return progressDialog;
	}

	private void hideConnectingArea() {
		hideLoading();
	}

	private boolean isSsoEnabled() {
		return JcfServiceManager.getInstance().getLifeCycleManager().isSsoEnabled();
	}

	/**
	 * Reads the inputs the same way saveAccount does (trimmed text, password as SecureBytes), so
	 * both judge the same values.
	 */
	private boolean isAccountInfoUnchanged() {
		String username = usernameInput.getText().toString().trim();
		SecureBytes password = JabberUtils.toSecureBufferFromEditText(passwordInput);
		String server1 = server1Input.getText().toString().trim();
		String server2 = server2Input.getText().toString().trim();

		// Fetches the stored secret for the feature set's auth id, so a retyped identical password
		// also counts as unchanged.
		SecureBytes secureDeviceCreds = new SecureBytes(
				SFHelper.getSecurePasswordFromCredentials((int) telephonyFeatureSet.getAuthId()));

		// Null getCredentials() counts as changed; fillAccountInfo also checks for null.
		// The username is compared case-sensitively after trimming, while the server names ignore
		// case. The password counts as unchanged if it matches the stored secret or the masked
		// placeholder.
		return telephonyFeatureSet.getCredentials() != null
				&& username.equals(telephonyFeatureSet.getCredentials().getUsername())
				&& (password.equals(secureDeviceCreds) || password.equals(maskedPassword))
				&& server1.equalsIgnoreCase(configDelegate.getTftpServer())
				&& server2.equalsIgnoreCase(configDelegate.getCcmcipServer());
	}

	/**
	 * Username is trimmed but password is not: a username of only spaces blocks sign-in, while a
	 * one-space password allows it.
	 */
	private boolean isSigninButtonEnable() {
		boolean isUserPwdEmpty = TextUtils.isEmpty(usernameInput.getText().toString().trim()) ||
				passwordInput.getText().length() == 0;
		Logger.debug(LoggerModule.TELEPHONY, TelephonySettingFragment.class, "isSigninButtonEnable", "isUserPwdEmpty: " + isUserPwdEmpty);

		return !isUserPwdEmpty;
	}

	private void saveAccount() {
		String username = usernameInput.getText().toString().trim();
		SecureBytes password = JabberUtils.toSecureBufferFromEditText(passwordInput);

		// if the password was not changed, authenticate with the stored credentials
		if (password.equals(maskedPassword))
		{
			// Auth id 2100 is the same id passed to the diagnose activity.
			password = new SecureBytes(SFHelper.getSecurePasswordFromCredentials(2100));
		}

		String server1 = server1Input.getText().toString().trim();
		String server2 = server2Input.getText().toString().trim();

		// The CCMCIP field (server2) is passed before the TFTP field (server1).
		telephonyFeatureSet.login(server2, server1, username, password, true);

		// Puts the placeholder back after login so the real password is no longer shown in the
		// field.
		if (!telephonyFeatureSet.isPasswordEmpty()) {
			passwordInput.setText("********");
		}
	}

	/**
	 * Removing first keeps at most one pending check, so repeated sign-ins restart the 1000 ms
	 * delay instead of queuing several checks.
	 */
	private void scheduleStatusCheck() {
		handler.removeCallbacks(telephonyStatusCheck);
		handler.postDelayed(telephonyStatusCheck, 1000L);
	}

	/**
	 * Disconnected sets error 3005 and status 2004, and Connected sets error 3001 and status 2001.
	 * Any other state, such as Connecting, leaves both unchanged.
	 */
	private final Runnable telephonyStatusCheck = new Runnable() {
		@Override
		public void run() {
			if (telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Disconnected) {
				telephonyFeatureSet.setError(3005);
				telephonyFeatureSet.setTelephonyStatus(2004);
			} else if (telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected) {
				telephonyFeatureSet.setError(3001);
				telephonyFeatureSet.setTelephonyStatus(2001);
			}
		}
	};

	/**
	 * Action for error 3006: it reselects softphone mode instead of running the full reconnect.
	 */
	private final View.OnClickListener reconnectNetworkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (NetworkUtils.isNetworkConnectionAvailable()) {
				telephonyFeatureSet.selectSoftphoneMode();
			} else {
				ToastHelper.makeWarningToastFromResource(getActivity(),
						R.string.no_network_conn_text96, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Order: the E911 prompt comes first. A controller that is already Connecting only restarts
	 * the status check. Otherwise, with a network, it refills fields, reconnects and redraws;
	 * without one it shows a toast. The logged network flag and the branch each read the network
	 * separately.
	 */
	private void reconnect() {
		boolean isNetworkAvailable = NetworkUtils.isNetworkConnectionAvailable();
		Logger.info(LoggerModule.TELEPHONY, TelephonySettingFragment.class,
				"reconnect", "reconnect, net work = " + isNetworkAvailable);

		if (tryPostTelephonyEvent()) {
			return;
        }

		if (telephonyService.getConnectionStatus()
				== TelephonyDeviceConnectionStatus.Connecting) {
			onSignInStarted();
        } else if (NetworkUtils.isNetworkConnectionAvailable()) {
			fillAccountInfo();
			telephonyFeatureSet.reconnectPhone();
			updateUI();
		} else {
			ToastHelper.makeWarningToastFromResource(getActivity(),
					R.string.no_network_conn_text96, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Opens E911NotificationActivity from the host activity, which must be attached.
	 */
	private void openE911Notification() {
		Intent e911NotificationIntent = new Intent(getActivity(),
				E911NotificationActivity.class);
		getActivity().startActivity(e911NotificationIntent);
	}

	/**
	 * The account button is hidden only when SSO is off globally; with SSO on it keeps the reset
	 * role that initContent gave it.
	 */
	private void disableInputFields() {
		usernameInput.setEnabled(false);
		passwordInput.setEnabled(false);
		passwordInput.setText("********");

		signInDescription.setVisibility(View.GONE);

		server1Input.setEnabled(false);
		server2Input.setEnabled(false);

		if (!isSsoEnabled()) {
			accountButton.setVisibility(View.GONE);
		}
	}

	private void showConnectingState() {
		showConnectProgress(true);
		connectBar.setConnectText(R.string.connecting_phone_server);
	}

	/**
	 * The network check comes first, so with no network every error code shows the no-network
	 * text. Codes 3007 to 3009 share the verification hint with a delayed retry. Codes that match
	 * nothing fall to the edge no-config check and then to the reconnect and diagnose links.
	 */
	private void showErrorState(int error) {
		showConnectProgress(false);
		if (!NetworkUtils.isNetworkConnectionAvailable()) {
			connectBar.setConnectText(R.string.no_network);
        } else if ((error == 3007) || (error == 3008) || (error == 3009)) {
			connectBar.showActionText(getString(R.string.secure_phone_verification_error_hint_1),
					getString(R.string.secure_phone_verification_error_hint_2),
					delayedReconnectListener);
		} else if (error == 3002) {
			connectBar.showActionText(getString(R.string.invalid_cert_error),
					getString(R.string.reconnect), reconnectListener);
		} else if (error == 3006) {
			connectBar.showActionText(getString(R.string.register_else_where_error),
					getString(R.string.reconnect), reconnectNetworkListener);
		} else if (error == 3004) {
			connectBar.showActionText(getString(R.string.telephony_setting_invalid_config),
					getString(R.string.reconnect), reconnectListener);
		} else if (error == 3010) {
			connectBar.showActionText(getString(R.string.fail_get_config_error),
					getString(R.string.reconnect), reconnectListener);
		} else if (error == 3014) {
			connectBar.setConnectText(getString(R.string.service_disabled_over_mra));
		} else if (error == 3003) {
			showSessionExpiredState();
        } else if (error == 3011) {
            showTlsFailure();
        } else if (error == 3012) {
            connectBar.showActionText(getString(R.string.disable_voip_over_cellular_network_warning),
                    getString(R.string.ignore_battery_optimization_change_setting),
                    callingOptionsListener);
        } else if (error == 3013) {
            connectBar.showActionText(getString(R.string.e911_not_accepted_error_text),
                    getString(R.string.reconnect),
                    e911Listener);
        } else if (telephonyFeatureSet.isCiscoEdgeNoConfig()) {
			connectBar.setConnectText(R.string.telephony_cisco_edge_no_config_hint);
        } else {
			showReconnectWithDiagnose();
		}
	}

	/**
	 * Under service SSO, only an EXPIRED session offers a new session, and any other session state
	 * gets reconnect and diagnose. Without SSO, the text depends on whether the controller reports
	 * no credentials configured.
	 */
	private void showSessionExpiredState() {
		if (telephonyFeatureSet.isSsoEnabledForService()) { // jabber is using single sign on.
			if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().getSSOSessionState() ==
					SingleSignOnSessionState.EXPIRED) {
				connectBar.showActionText(getString(R.string.telephony_stop_working),
						getString(R.string.new_session), newSessionListener);
			} else {
				showReconnectWithDiagnose();
			}
		} else {
			if (telephonyService.getAuthenticationStatus() == TelephonyAuthenticationStatus.NoCredentialsConfigured) {
				connectBar.setConnectText(R.string.telephony_setting_no_credentials);
			} else {
				connectBar.setConnectText(R.string.phone_reset_hint);
			}
		}
	}

	/**
	 * Removing before posting turns rapid taps into one failure report 1000 ms after the last tap.
	 */
	private final View.OnClickListener delayedReconnectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handler.removeCallbacks(updateStatusRunnable);
			handler.postDelayed(updateStatusRunnable,
					1000L);
		}
	};

	/**
	 * Hands the controller's current failure reason to PhoneVerificationController.
	 */
	private final Runnable updateStatusRunnable = new Runnable() {
		@Override
		public void run() {
			settingsHelper.onConnectionFailed(telephonyService.getConnectionFailureReason());
		}
	};

	private final View.OnClickListener reconnectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reconnect();
		}
	};

	/**
	 * Fallback posted by showProgressDialog, submitAccount and updateUI. It always hides loading,
	 * copies Connected into 2001 or Disconnected into 2004, keeps the status for other states,
	 * then redraws.
	 */
	private final Runnable hideProgressAction = new Runnable() {
		@Override
		public void run() {
			Logger.info(LoggerModule.TELEPHONY, TelephonySettingFragment.class,
					"mHideProgressAction", "dismiss connecting area");
			hideConnectingArea();
			if (telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected) {
				Logger.debug(LoggerModule.TELEPHONY,
						TelephonySettingFragment.class, "mHideProgressAction",
						"same account already connected");
				telephonyFeatureSet.setTelephonyStatus(2001);
			} else if (telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Disconnected) {
				Logger.debug(LoggerModule.TELEPHONY,
						TelephonySettingFragment.class, "mHideProgressAction",
						"same account already disconnected");
				telephonyFeatureSet.setTelephonyStatus(2004);
			}
			updateUI();
		}
	};

    /**
     * The FIPS mode flag picks which TLS failure text is shown.
     */
    private void showTlsFailure() {

        String errorMessage = FipsUtils.isFipsMode() ? getString(R.string.tls_con_fail_message_fips)
                        : getString(R.string.tls_con_fail_message);

        connectBar.setConnectText(errorMessage);
    }

    /**
     * Builds the prompt text followed by a diagnose link, a space and a reconnect link, both
     * coloured rgb(245, 166, 35).
     */
    private void showReconnectWithDiagnose() {

		final View.OnClickListener diagnoseListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Telemetry marks this diagnosis as started after sign-in and for the phone
				// service.
				Map<String,String> additionalProperties = new HashMap<String, String>();
				additionalProperties.put("diagnose_after_signed_in", "TRUE");
				additionalProperties.put("diagnose_service", "PHONE");
				TelemetryReporter.sendEventWithProperties("diagnose_error", additionalProperties);
				Intent diagnoseIntent = new Intent(getContext(), TelephonyNetworkDiagnoseActivity.class);
				// Auth id 2100 matches the credential lookup in saveAccount.
				diagnoseIntent.putExtra("auth_id", 2100);
				getActivity().startActivity(diagnoseIntent);
			}
		};

		final SpannableString diagnoseText =  JabberUtils.createClickableText(getString(R.string.diagnose_err),
				Color.rgb(245, 166, 35), diagnoseListener);
		final SpannableString reconnectText =  JabberUtils.createClickableText(getString(R.string.reconnect),
				Color.rgb(245, 166, 35), reconnectListener);
		connectBar.setVisibility(View.VISIBLE);
		final TextView textView = connectBar.getReconnectText();
		JabberUtils.setClickableText(textView, TextUtils.concat(getString(R.string.telephony_reconnect), diagnoseText, " ", reconnectText));

		// With accessibility on, a tap anywhere on the text opens diagnosis; otherwise only the
		// clickable spans respond.
		if (AccessibilityUtils.isAccessibilityEnabled(getContext())) {
			textView.setOnClickListener(diagnoseListener);
		} else {
			textView.setOnClickListener(null);
			textView.setClickable(false);
		}
	}

	/**
	 * Later checks override earlier ones: SSO locks everything, and otherwise the fields follow
	 * config. A pending sign-in (status 2002 or Connecting) then locks them, and disabled
	 * telephony locks all four fields whatever the SSO state.
	 */
	private void refreshInputState() {
		if (telephonyFeatureSet.isSsoEnabledForService()) { // using single sign on.
			disableInputFields();
		} else {
			usernameInput.setEnabled(true);
			passwordInput.setEnabled(true);

			boolean customizablePhoneServerEnabled = configDelegate.isCustomizePhoneServer();
			// Server fields are hidden only when restricted mode is on, no CCMCIP server is set
			// and customizing is off; if any one condition fails, they stay visible.
			if (ChatUtils.isRestrictedMode() && TextUtils.isEmpty(configDelegate.getCcmcipServer()) && !customizablePhoneServerEnabled) {
				server1Layout.setVisibility(View.GONE);
				server1Input.setVisibility(View.GONE);
				server2Layout.setVisibility(View.GONE);
				server2Input.setVisibility(View.GONE);
			}else {
				server1Layout.setVisibility(View.VISIBLE);
				server1Input.setVisibility(View.VISIBLE);
				server2Layout.setVisibility(View.VISIBLE);
				server2Input.setVisibility(View.VISIBLE);
			}
			// Server addresses are editable only when customizing the phone server is allowed.
			server1Input.setEnabled(customizablePhoneServerEnabled);
			server2Input.setEnabled(customizablePhoneServerEnabled);

			accountButton.setEnabled(false);
			// Session-expired error 3003 with force-refresh clears and focuses the password.
			// Resetting the flag makes this happen once per refresh rather than on every redraw.
			if ((telephonyFeatureSet.getError() == 3003) && telephonyFeatureSet.getForceRefresh()) {
				passwordInput.setFocusable(true);
				passwordInput.setFocusableInTouchMode(true);
				passwordInput.requestFocus();
				passwordInput.setText("");

				// Delays the keyboard request by 500 ms after focus is requested.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) passwordInput.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (null != inputManager) {
							inputManager.showSoftInput(passwordInput, 0);
						}
					}
				}, 500L);

				telephonyFeatureSet.setForceRefresh(false);
			}
			if ((telephonyFeatureSet.getStatus() == 2002)
					|| telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connecting) {
				usernameInput.setEnabled(false);
				passwordInput.setEnabled(false);
				server1Input.setEnabled(false);
				server2Input.setEnabled(false);
			}
		}

		if(telephonyService.isTelephonyDisabled()) {
			usernameInput.setEnabled(false);
			passwordInput.setEnabled(false);
			server1Input.setEnabled(false);
			server2Input.setEnabled(false);
		}

		// Tags are refreshed on every call, so they follow changes in connected addresses and IP
		// mode.
		if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isCcmcipServerSupported()) {
			updateCcmcipServerTag(configDelegate.getCcmcipServer());
		}
		updateTftpServerTag(configDelegate.getTftpServer());
	}

	/**
	 * A locked settings config hides the sign-in section even when visible is true.
	 */
	private void setDetailsVisible(boolean visible) {
		ViewUtils.setVisibleOrGone(signInLayout, visible && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isLocked());
	}

	/**
	 * The Tftp Server tag should reflect the current IP mode
     */
	private void updateTftpServerTag(String TftpServer) {
		// Clears the old description first, so a server that is no longer connected loses its tag.
		// An empty or null address is only cleared and never tagged.
		SystemServiceManager systemService = JcfServiceManager.getInstance().getSystemServiceManager();

		// Reset the description
		updateServer1Description(null);

		// If Tftp Server can be found in list of connected address then
		// update the IP mode tag
		if (!TextUtils.isEmpty(TftpServer) && systemService.getConnectedAddresses().contains(TftpServer)) {
			updateServer1Tag(systemService.getIpMode());
			Logger.info(LoggerModule.TELEPHONY, this, "updateServer1IPTag",
					"TFTP server connected, dynamically update IP mode: %s",
					systemService.getIpMode().toString());
		}
	}

	/**
	 * Same rules as the TFTP tag, applied to the second server field.
	 */
	private void updateCcmcipServerTag(String CcmcipServer) {
		SystemServiceManager systemService = JcfServiceManager.getInstance().getSystemServiceManager();

		// Reset the description
		updateServer2Description(null);

		// If CCMCIP Server can be found in list of connected address then
		// update the IP mode
		if (!TextUtils.isEmpty(CcmcipServer) && systemService.getConnectedAddresses().contains(CcmcipServer)) {
			updateServer2Tag(systemService.getIpMode());
			Logger.info(LoggerModule.TELEPHONY, this, "updateServer2IPTag",
					"CCMCIP server connected, dynamically update IP mode: %s",
					systemService.getIpMode().toString());
		}
	}

	/**
	 * Updates the input controls and the connect bar from the current telephony status.
	 */
	private void updateUI() {
		// Status and error are read here only for the log; the switch reads the status again.
		int status = telephonyFeatureSet.getStatus();
		int error = telephonyFeatureSet.getError();

		Logger.debug(LoggerModule.TELEPHONY, TelephonySettingFragment.class,
				"updateUI", "setUI, telephony status = " + status + ", error = "
						+ error);

		// configure the input controls based on the current state
		refreshInputState();

		// Inputs were already locked above, and returning here skips hide so the bar is GONE
		// rather than just emptied.
		if (telephonyService.isTelephonyDisabled()) {
			connectBar.setVisibility(View.GONE);
			return;
		}
		// Clears the previous message so each status starts from an empty bar.
		connectBar.hide();

		switch (telephonyFeatureSet.getStatus()) {
		case 2001:
			if (isLoading()) {
				hideConnectingArea();
			}
			break;
		case 2002: {
			if (!isLoading()) {
				showConnectingState();
			}
			// Fallback 75000 ms later, in case the status never leaves 2002.
			handler.postDelayed(hideProgressAction, 75000L);
			break;
		}
		case 2003:
			if (isLoading()) {
				hideConnectingArea();
			}
			break;
		// 2004 is the only status that shows an error message.
		case 2004: {
			if (isLoading()) {
				hideConnectingArea();
			}
			showErrorState(telephonyFeatureSet.getError());
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Used by the telephony switch: redraws first, then shows or hides the sign-in section.
	 */
	private void updateUIAndDetails(boolean showDetails) {
		updateUI();
		setDetailsVisible(showDetails);
	}

	/**
	 * Once the status is 2001, a sign-in started by submitAccount closes the activity on
	 * non-tablets. The flag is cleared either way, so a later connect never closes it.
	 */
	@Override
	public void notifyStatusChanged() {
		updateUI();

		if (telephonyFeatureSet.getStatus() == 2001) {
			if (finishOnConnected && (!isTablet())) {
				getActivity().finish();
			}
			finishOnConnected = false;
		}
	}

	/**
	 * Moves focus off the inputs onto the description; submitAccount and onPause call it.
	 */
	public void requestKeypadFocus() {
		signInDescription.requestFocus();
	}

	@Override
	public void onConversationsChanged() {
		refreshInputState();
	}

	/**
	 * With a network, it shows loading and then replaces that 75 s fallback: 2 s if nothing
	 * changed, or 90 s after clearing the credentials cache. It then logs in, arms
	 * finishOnConnected and sets status 2002. Offline it shows only a toast.
	 */
	@Override
	protected void submitAccount() {
		if (NetworkUtils.isNetworkConnectionAvailable()) {
			requestKeypadFocus();
			showProgressDialog(R.string.keypad_empty_reconnecting);

			if(isAccountInfoUnchanged()) {
				handler.removeCallbacks(hideProgressAction);
				handler.postDelayed(hideProgressAction, 2000L);
			} else {
				JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsCache().clear();
				handler.removeCallbacks(hideProgressAction);
				handler.postDelayed(hideProgressAction, 90000L);
			}
			saveAccount();
			finishOnConnected = true;
			telephonyFeatureSet.setTelephonyStatus(2002);
		} else {
			ToastHelper.makeWarningToastFromResource(getActivity(), R.string.no_network_conn_text96, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows loading and arms the 75000 ms fallback, replacing any one already pending.
	 */
	private void showProgressDialog(int message) {
		showLoading(message);
		handler.removeCallbacks(hideProgressAction);
		handler.postDelayed(hideProgressAction, 75000L);
		Logger.info(LoggerModule.TELEPHONY, TelephonySettingFragment.class,
				"showProgressDialog", "post dimiss progressing dialog");
	}

	/**
	 * Under service SSO, input is valid when SSO is enabled globally; otherwise both username and
	 * password must be filled.
	 */
	@Override
	protected boolean isInputValid() {
		return telephonyFeatureSet.isSsoEnabledForService() ? isSsoEnabled() : isSigninButtonEnable();
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		telephonyFeatureSet = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
		telephonyService = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
		configDelegate = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsHelper = new PhoneVerificationController(getActivity());
	}

	@Override
	public void onDestroy() {
		// The helper exists only if a reset was requested.
		if (progressDialog != null) {
			progressDialog.dismissAndUnregister();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread; only the Customize_Phone_Server key redraws, since that flag
	 * decides server field visibility and editing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConfigChangedEvent event) {
		if (event.hasKey("Customize_Phone_Server")) {
			updateUI();
		}
	}

	/**
	 * Cancels all three runnables so none touches views while paused. Unregistering here pairs
	 * with register in onResume, since EventBus rejects registering a subscriber twice.
	 */
	@Override
	public void onPause() {
		requestKeypadFocus();
		handler.removeCallbacks(hideProgressAction);
		handler.removeCallbacks(updateStatusRunnable);
		handler.removeCallbacks(telephonyStatusCheck);
		telephonyFeatureSet.removeStatusListener(this);
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	/**
	 * Registers the listener before updateUI, so changes after the first draw are not missed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		telephonyFeatureSet.addStatusListener(this);
		Logger.debug(LoggerModule.TELEPHONY, TelephonySettingFragment.class,
				"authentication",
				"authentication status onresume = %s  ,connection status onresume = %s"
				, telephonyService.getAuthenticationStatus().toString(),
				telephonyService.getConnectionStatus().toString());

		EventBus.getDefault().register(this);
		updateUI();
	}

	/**
	 * The switch shows the inverse of isTelephonyDisabled; toggling it writes the inverse back and
	 * redraws. The button changes apply only when SSO is enabled, and the account fields are
	 * filled last.
	 */
	@Override
	protected void initContent() {
		setTitleRes(R.string.telephony_setting);

		server1Layout.setHint(R.string.tftp_server_address);
		server2Layout.setHint(R.string.ccmcip_server_address);

		telephonySwitch.setVisibility(View.VISIBLE);
		setDetailsVisible(!telephonyService.isTelephonyDisabled());
		telephonySwitch.setChecked(!telephonyService.isTelephonyDisabled());
		telephonySwitch.setOnCheckedChangeListener(new SwitchCompatView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(View view, boolean isChecked) {
				// Checked means enabled, so the stored disabled flag is the negation.
				telephonyService.setTelephonyDisabled(!isChecked);
				updateUIAndDetails(isChecked);
			}
		});

		if (isSsoEnabled()) {
			// When the service uses SSO, the password is locked and the account button becomes the
			// reset button; otherwise the separate reset button is shown.
			if (telephonyFeatureSet.isSsoEnabledForService()) {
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
		}
		fillAccountInfo();
	}
}
