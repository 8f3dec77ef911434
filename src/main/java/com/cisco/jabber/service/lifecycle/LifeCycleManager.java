/*
 * Connects the native lifecycle object from the system service to the app's listeners. It watches
 * state, SSO session and login-authenticator changes, and it answers lifecycle callbacks that ask
 * for credentials, a user email or local authentication. Every listener loop runs from a post to
 * the main looper, so callbacks may arrive on any thread. Sign-in begins in startLifeCycle,
 * usually after submitPendingAccount or submitUserEmail has stored input. The observer then reacts
 * to SIGNINGIN, SIGNEDIN and SIGNEDOUT by starting or stopping a 100 ms heartbeat and by setting
 * or clearing the shared signedIn, serviceReady and userAuthenticated flags.
 */
package com.cisco.jabber.service.lifecycle;

import app.lifecycle.DialogController;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.compat.AudioRouteState;
import app.provision.EventRecord;
import app.provision.ProvisionAccount;
import app.security.SecureBytes;
import app.startup.DynamicUIUtil;

import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.AuthenticatorInfo;
import com.cisco.jabber.jcf.systemservicemodule.AuthenticatorInfoVector;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycle;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleCallback;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleObserver;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState;
import com.cisco.jabber.jcf.systemservicemodule.LocalAuthenticationState;
import com.cisco.jabber.jcf.systemservicemodule.ProviderResetDataCallback;
import com.cisco.jabber.jcf.systemservicemodule.RefreshTokenAboutToExpirePromptCallback;
import com.cisco.jabber.jcf.systemservicemodule.ResetDataOption;
import com.cisco.jabber.jcf.systemservicemodule.SCFCallback;
import com.cisco.jabber.jcf.systemservicemodule.SSOSessionExpiryPromptCallback;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEvent;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.proxies.ProxyUtils;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.service.telemetry.TelemetryReporter;
import com.cisco.jabber.signin.sso.JabberSSOBrowser;
import com.cisco.jabber.utils.ElapsedTimer;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.LocaleUtils;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** LifeCycleManager handles jcf lifecycle callback info */
public class LifeCycleManager {
  /**
   * Static, so every instance shares it, and bound to the main looper. The timer thread sends
   * messages here, which means each SFHelper.heartBeat call runs on the main thread.
   */
  private static final Handler heartBeatHandler = new HeartBeatHandler();
  /**
   * Every listener dispatch and dialog action goes through this handler, so it runs on the main
   * thread whichever thread the lifecycle called back on.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final SystemService systemService;
  private final LifeCycle lifeCycle;
  private final SystemServiceManager systemServiceManager;
  /**
   * Cached copy of lifeCycle.getState(), written only in OnStateChanged. The isSignedIn,
   * isSigningIn and other state queries read this cache, not the lifecycle, and before the first
   * change they report SIGNEDOUT.
   */
  private LifeCycleState lifeCycleState = LifeCycleState.SIGNEDOUT;
  /**
   * Set true by the startup-completed callback and cleared only in handleSignedOut, and there only
   * when signedIn was true.
   */
  private boolean serviceReady = false;
  private boolean userAuthenticated = false;
  /**
   * Record given to submitPendingAccount. After sign-in it is read for its provision type and
   * rewritten when saving passwords is not allowed. clearPendingAccount sets it back to null.
   */
  private EventRecord pendingAccount;
  /**
   * Last error code after translation. handleSignedIn, clearErrorCode and every startLifeCycle
   * reset it to 0.
   */
  private long errorCode;
  private boolean rememberMe;
  private final List<LifeCycleStateListener> stateListeners = new ArrayList<>();
  private final List<SignInListener> signInListeners = new ArrayList<>();
  private final List<PrimaryServiceListener> primaryServiceListeners = new ArrayList<>();
  private final List<ServiceReadyListener> serviceReadyListeners = new ArrayList<>();
  private boolean manualSelecting = false;
  private boolean pendingSignInIntent = false;
  /**
   * True between handleSignedIn and handleSignedOut. It guards sign-out so the sign-out work runs
   * once for each sign-in.
   */
  private boolean signedIn;
  /**
   * Null whenever no heartbeat is running. startHeartBeat relies on this to avoid creating a
   * second timer.
   */
  private Timer heartBeatTimer;
  private boolean phoneMode = false;
  private SSOSessionExpiryPromptCallback ssoExpiryPromptCallback;
  private RefreshTokenAboutToExpirePromptCallback refreshTokenPromptCallback;
  private ProviderResetDataCallback resetDataCallback;
  /**
   * In-memory id written by the observer and by notifyCredentialsRequired. getAuthenticatorId2
   * returns it, while getAuthenticatorId reads the persisted settings value, so the two can
   * differ.
   */
  private long authenticatorId;
  /**
   * Registered in the constructor, so state changes reach this manager from the moment it is
   * built, before any Start call.
   */
  private final LifeCycleObserver lifeCycleObserver =
      new LifeCycleObserver() {
        @Override
        public void OnLoginAuthenticatorChanged() {
          authenticatorId = lifeCycle.getLoginAuthenticator();
          Logger.info(
              Logger.LoggerModule.LIFECYCLE,
              this,
              "OnLoginAuthenticatorChanged",
              "id = %s",
              authenticatorId);
          // An id of 0 is not stored, so the saved last-auth id keeps its previous non-zero value.
          if (authenticatorId != 0) {
            JcfServiceManager.getInstance()
                .getConfigManager()
                .getSettingsDelegate()
                .setLastAuthId(authenticatorId);
          }
        }

        @Override
        public void OnSSOSessionStateChanged() {
          Logger.debug(
              Logger.LoggerModule.LIFECYCLE,
              this,
              "OnSSOSessionStateChanged",
              "state = " + lifeCycle.getSSOSessionState());
          // ESTABLISHED dismisses both expiry prompts and EXPIRED asks for every credential to be
          // checked again. Any other session state does nothing.
          if (lifeCycle.getSSOSessionState() == SingleSignOnSessionState.ESTABLISHED) {
            DialogController.getInstance().dismissSessionExpiredDialog();
            DialogController.getInstance().dismissTokenAboutToExpireDialog();
          } else if (lifeCycle.getSSOSessionState() == SingleSignOnSessionState.EXPIRED) {
            CredentialsMonitor.getInstance().checkAllVerification();
          }
        }

        @Override
        public void OnStateChanged() {
          // The cache is written before the dispatch is posted. dispatchStateChanged reads the
          // field when it runs, so if two changes come in before the post runs, listeners get the
          // newer state both times.
          lifeCycleState = lifeCycle.getState();
          Logger.info(
              Logger.LoggerModule.LIFECYCLE,
              this,
              "OnStateChanged",
              "state = %s",
              lifeCycleState);
          // This posts the dispatch and returns at once, so the per-state work below starts before
          // listeners hear of the change.
          scheduleStateDispatch();
          if (lifeCycle.getState() == LifeCycleState.SIGNEDOUT) {
            handleSignedOut();
          } else if (lifeCycle.getState() == LifeCycleState.DISCOVERING) {
            configureChromebookEdge();
          } else if (lifeCycle.getState() == LifeCycleState.SIGNINGIN) {
            // Starting the heartbeat does nothing if it is already running. The device type is
            // reported and the network state reset on every sign-in attempt.
            startHeartBeat();
            reportDeviceType();
            resetNetworkState();
            JcfServiceManager.getInstance()
                .getTelephonyServiceManager()
                .getTelephonyController()
                .refreshConnectionStatus();
          } else if (lifeCycle.getState() == LifeCycleState.SIGNEDIN) {
            TelemetryReporter.reportSignedIn();
          }
        }
      };
  private final LifeCycleCallback lifeCycleCallback =
      new LifeCycleCallback() {
        // A non-zero error code takes the failure path: the heartbeat stops, the password may be
        // cleared and listeners are notified. With code 0, a pending auto sign-in is started
        // instead; otherwise listeners are asked for credentials with code 0.
        private void signInRequired(long authId, long errorCode, boolean isSSOFailed) {
          Logger.info(
              Logger.LoggerModule.LIFECYCLE,
              this,
              "handleSignInRequired",
              "authID = %s , isSSO = %s",
              authId,
              isSSOFailed);
          if (errorCode != 0) {
            handleSignInRequired(authId, errorCode, isSSOFailed);
          } else {
            if (systemServiceManager.isAutoSignInPending()) {
              systemServiceManager.setAutoSignInStarted(true);
              systemServiceManager.startAutoSignIn();
            } else {
              notifyCredentialsRequired(authId, 0, isSSOFailed);
            }
          }
        }

        // Only the first event in the vector counts. An empty vector gives 0, which makes
        // signInRequired take its no-error branch.
        private long transferErrorCode(final ServiceEventVector serviceEventVector) {
          long transferredErrorCode = 0;
          if (!serviceEventVector.isEmpty()) {
            ServiceEvent singalSE = serviceEventVector.get(0);
            transferredErrorCode = ErrorMessages.getErrorCode(singalSE);
            StringBuilder sb = new StringBuilder();
            sb.append("with error code:" + transferredErrorCode);
            // The original code is logged too whenever ErrorMessages maps it to a different value.
            if (transferredErrorCode != singalSE.getCode()) {
              sb.append(" ,Transferred from Original Error Code: " + singalSE.getCode());
            }
            Logger.info(
                Logger.LoggerModule.LIFECYCLE,
                this,
                "transferErrorCode",
                sb.toString());
          }
          return transferredErrorCode;
        }

        @Override
        public void OnCredentialsRequired(long l, ServiceEventVector service_event_vector) {
          // A plain credentials request is passed on as not an SSO failure.
          signInRequired(l, transferErrorCode(service_event_vector), false);
        }

        @Override
        public void OnLocalAuthenticationRequired() {
          Logger.info(
              Logger.LoggerModule.LIFECYCLE,
              this,
              "OnLocalAuthenticationRequired",
              "receive lifeCycleCallback:OnLocalAuthenticationRequired()");
          // A user who never signed in is passed through without a prompt and the lifecycle is
          // started again; a returning user is asked by the listeners to run local authentication.
          if (OverallLifecycle.isBeforeDay0SignedIn()) {
            // The lifecycle receives a success result and is then started again.
            setLocalAuthenticationResult(true);
            start();
          } else {
            notifyNeedLocalAuthentication();
          }
        }

        // Meeting site selection requests are deliberately ignored.
        @Override
        public void OnMeetingSiteSelectionRequired(StringVector meetingSites) {}

        @Override
        public void OnSSOBrowserRequired() {
          Logger.info(Logger.LoggerModule.LIFECYCLE, this, "OnSSOBrowserRequired", "");
          // This stops the timer that submitUserEmail started. The SSO browser and prompt
          // callbacks are registered before the lifecycle is restarted.
          ElapsedTimer.getInstance().stop("PERFORMANCE METRICS DETERMINESSO", "Detect SSO End");
          registerSSOCallbacks();
          start();
        }

        @Override
        public void OnSignInRequired(ServiceEventVector service_event_vector) {
          // This callback carries no authenticator id, so the one last reported by the observer is
          // used, and the failure is marked as SSO.
          signInRequired(
              LifeCycleManager.this.authenticatorId,
              transferErrorCode(service_event_vector),
              true);
        }

        @Override
        public void OnSignedIn() {
          // handleSignedIn runs first, so signedIn and the cleared error code are set before the
          // proxy, log level and credential updates. A softphone device is chosen only when the
          // user is past day 0 and initial setup is allowed.
          handleSignedIn();
          ProxyUtils.setProxyEnv();
          updateLogLevel();
          updateCredentialIfNotAllowed();
          if (!OverallLifecycle.isBeforeDay0SignedIn() && JabberUtils.isInitialSetupAllowed()) {
            JcfServiceManager.getInstance()
                .getTelephonyServiceManager()
                .getTelephonyController()
                .selectSoftphoneDevice();
          }
          LocaleUtils.onSignedIn();
        }

        @Override
        public void OnUserProfileEmailAddressRequired(final ServiceEventVector serviceEventVector) {
          // The translated code is kept in the field, so getErrorCode returns it, and the
          // provisioning flag is cleared before listeners are told.
          errorCode = transferErrorCode(serviceEventVector);
          ProvisionAccount.setProvisionFlag(false);
          notifyNeedUserEmail(errorCode);
        }
      };
  /**
   * Registered at the end of each startLifeCycle and unregistered in handleSignedOut.
   */
  private final SCFCallback scfCallback =
      new SCFCallback() {
        @Override
        public void onApplicationStartupCompleted() {
          notifySCFServiceReady();
        }

        @Override
        public void onUserAuthenticated() {
          notifyUserAuthenticated();
        }
      };

  /**
   * Only the observer is attached here. The lifecycle callback is handed over later, with each
   * Start or StartWithoutLogin call.
   */
  public LifeCycleManager(SystemServiceManager systemServiceManager, SystemService systemService) {
    this.systemService = systemService;
    this.systemServiceManager = systemServiceManager;
    this.lifeCycle = this.systemService.getLifeCycle();
    lifeCycle.setExternalBrowserAttributes(true, "examplechat://oauthcb");
    lifeCycle.addObserver(lifeCycleObserver);
  }

  /**
   * The handler ignores the message contents. Each message it receives triggers one heartbeat.
   */
  private static class HeartBeatHandler extends Handler {
    HeartBeatHandler() {
      super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      SFHelper.heartBeat();
    }
  }

  /**
   * The loops below run only from posts made through mainHandler.
   */
  private void notifyLocalAuthenticationListeners() {
    for (SignInListener listener : signInListeners) {
      listener.onNeedLocalAuthentication();
    }
  }

  private void notifyUserEmailListeners(long errorCode) {
    for (SignInListener listener : signInListeners) {
      listener.onNeedUserEmail(errorCode);
    }
  }

  private void dispatchPrimaryServiceSignedIn() {
    for (PrimaryServiceListener listener : primaryServiceListeners) {
      listener.onPrimaryServiceSignedIn();
    }
  }

  private void dispatchPrimaryServiceSignedOut() {
    for (PrimaryServiceListener listener : primaryServiceListeners) {
      listener.onPrimaryServiceSignedOut();
    }
  }

  private void dispatchServiceReady() {
    for (ServiceReadyListener listener : serviceReadyListeners) {
      listener.onServiceReady();
    }
  }

  private void dispatchUserAuthenticated() {
    for (ServiceReadyListener listener : serviceReadyListeners) {
      listener.onUserAuthenticated();
    }
  }

  /**
   * The state is not passed along; dispatchStateChanged reads the cached field when the post runs.
   */
  private void scheduleStateDispatch() {
    mainHandler.post(this::dispatchStateChanged);
  }

  /**
   * The id and code are stored synchronously, so getAuthenticatorId2 and getErrorCode already
   * return them before the posted dispatch reaches listeners.
   */
  private void notifyCredentialsRequired(long authID, long errorCode, boolean isSSOFailed) {
    Logger.debug(
        Logger.LoggerModule.LIFECYCLE,
        this,
        "notifyNeedCredentials",
        "authID = %s, error = %s, isSSO = %s",
        authID,
        errorCode,
        isSSOFailed);
    authenticatorId = authID;
    this.errorCode = errorCode;
    mainHandler.post(() -> dispatchCredentialsRequired(authID, errorCode, isSSOFailed));
  }

  private void notifyNeedLocalAuthentication() {
    Logger.debug(
        Logger.LoggerModule.LIFECYCLE,
        this,
        "notifyNeedLocalAuthentication",
        "notifyNeedLocalAuthentication");
    mainHandler.post(this::notifyLocalAuthenticationListeners);
  }

  private void notifyNeedUserEmail(long errorCode) {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "notifyNeedUserEmail", null);
    mainHandler.post(() -> notifyUserEmailListeners(errorCode));
  }

  private void notifyPrimaryServiceSignedIn() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "onPrimaryServiceSignedIn", null);
    mainHandler.post(this::dispatchPrimaryServiceSignedIn);
  }

  /**
   * Nothing happens when getCredentials returns null or when the account uses SSO. Otherwise the
   * credentials are written again with the same username and authenticator id, an empty secret and
   * rememberMe true.
   */
  private void clearAccountPassword() {
    Credentials ac = getCredentials();
    if (ac != null) {
      if (ac.getIsSSOEnabled()) {
        Logger.info(
            Logger.LoggerModule.LIFECYCLE,
            this,
            "clearAccountPwd",
            "no need to clear password because of in SSO login");
      } else {
        String username = ac.getUsername();
        long authID = ac.getAuthenticatorId();
        SecureBytes secureBytes = SecureBytes.EMPTY;
        EventRecord eventRecord = EventRecord.create(username, secureBytes, authID, true);
        persistCredentials(eventRecord);
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "clearAccountPwd", "clear password because");
      }
    }
  }

  private void notifyPrimaryServiceSignedOut() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "notifyPrimaryServiceSignedOut", null);
    mainHandler.post(this::dispatchPrimaryServiceSignedOut);
  }

  /**
   * The flag is set before the post, so isServiceReady already returns true while listeners are
   * still waiting to be called.
   */
  private void notifySCFServiceReady() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "notifySCFServiceReady", null);
    this.serviceReady = true;
    mainHandler.post(this::dispatchServiceReady);
  }

  private void notifyUserAuthenticated() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "notifyUserAuthenticated", null);
    // Same ordering as above: isReadyToUse can return true before onUserAuthenticated reaches
    // listeners.
    this.userAuthenticated = true;
    mainHandler.post(this::dispatchUserAuthenticated);
  }

  private void updateProductMode() {
    String mode = lifeCycle.getProductMode();
    // A case-insensitive match, so "PHONE_MODE" also selects phone mode.
    phoneMode = mode.equalsIgnoreCase("phone_mode");
  }

  /**
   * Any queued heartbeat message is removed before a new one is sent, so at most one waits in the
   * queue. If the main thread stalls, the 100 ms ticks merge into one instead of piling up.
   */
  private void sendHeartBeat() {
    heartBeatHandler.removeMessages(1000);
    heartBeatHandler.sendEmptyMessage(1000);
  }

  /**
   * The edge-only setting is written only when the device check passes and the setting is still
   * false, so repeated calls write it once.
   */
  private void configureChromebookEdge() {
    if (AudioRouteState.isChromebook()
        && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isChromebookEdgeOnly()) {
      Logger.debug(
          Logger.LoggerModule.JABBER,
          this,
          "setChromebookEdgeOnly",
          "ImlLifeCycle setChromebookEdgeOnly");
      JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setChromebookEdgeOnly(true);
    }
  }

  /**
   * && binds tighter than ||. The result is therefore (no telephony and tablet) or
   * data-services-only. A tablet without telephony gets the first string; a phone with telephony
   * and data-only off gets the second.
   */
  private void reportDeviceType() {
    String deviceType;
    JabberApplication application = JabberApplication.getInstance();
    if (!JabberUtils.hasTelephony(application) && DynamicUIUtil.isTabletDevice()
        || JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUseDataServicesOnly()) {
      deviceType = "Example Chat for Tablet";
    } else {
      deviceType = "Example Dual Mode for Android";
    }
    Logger.info(
        Logger.LoggerModule.LIFECYCLE,
        this,
        "DeviceType",
        "AndroidDeviceType = %s, has phone capability = %b, is tablet = %b, is use data service = %b",
        deviceType,
        JabberUtils.hasTelephony(application),
        DynamicUIUtil.isTabletDevice(),
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isUseDataServicesOnly());
    JcfServiceManager.getInstance()
        .getConfigManager()
        .getPhoneConfigDelegate()
        .setDeviceType(deviceType);
  }

  private void resetNetworkState() {
    JcfServiceManager.getInstance()
        .getSystemMonitorServiceManager()
        .getDelegate()
        .resetNetworkState();
  }

  /**
   * The method looks up the selectable authenticator whose id matches, fills its
   * connection-setting slots from the selection and then selects it. Empty server strings leave a
   * slot unchanged. A matching id not listed below is selected with its settings untouched. If
   * nothing matches, the selection is not changed. A null list returns false.
   */
  private boolean setManualAuthenticator(long authID, ManualSelection manualSelection) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, this, "setManualAuthenticator", "authID = %s", authID);
    AuthenticatorInfoVector authenticators =
        systemService.getManualConnectionSettings().getSelectableAuthenticators();
    boolean result = false;
    if (authenticators != null) {
      for (int i = 0; i < authenticators.size(); i++) {
        if (authID == authenticators.get(i).getAuthenticatorId()) {
          result = true;
          // Id 1200 writes the primary server into slot 0; id 1201 goes back to the default
          // settings.
          if (authID == 1200L) {
            authenticators.get(i).setUseDefaultConnectionSettings(false);
            if (!TextUtils.isEmpty(manualSelection.primaryServer)) {
              authenticators.get(i).getConnectionSettings().get(0).setValue(manualSelection.primaryServer);
            }
          } else if (authID == 1201L) {
            authenticators.get(i).setUseDefaultConnectionSettings(true);
          } else if (authID == 2100L) {
            JcfServiceManager.getInstance()
                .getSystemMonitorServiceManager()
                .getDelegate()
                .resetNetworkState();
            authenticators.get(i).setUseDefaultConnectionSettings(false);
            if (!TextUtils.isEmpty(manualSelection.primaryServer)) {
              authenticators.get(i).getConnectionSettings().get(0).setValue(manualSelection.primaryServer);
              authenticators.get(i).getConnectionSettings().get(1).setValue(manualSelection.primaryServer);
            }
            if (!TextUtils.isEmpty(manualSelection.secondaryServer)) {
              authenticators.get(i).getConnectionSettings().get(2).setValue(manualSelection.secondaryServer);
            }
          } else if (authID == 1000L) {
            JcfServiceManager.getInstance()
                .getSystemMonitorServiceManager()
                .getDelegate()
                .resetNetworkState();
            authenticators.get(i).setUseDefaultConnectionSettings(false);
            if (!TextUtils.isEmpty(manualSelection.primaryServer)) {
              authenticators.get(i).getConnectionSettings().get(0).setValue(manualSelection.primaryServer);
            }
          }
          systemService.getManualConnectionSettings().setSelectedAuthenticator(authenticators.get(i));
          break;
        }
      }

      AuthenticatorInfo selectedAuthenticator =
          systemService.getManualConnectionSettings().getSelectedAuthenticator();
      // True only if a match was found and the selection read back from the service has the same
      // id.
      result =
          result && selectedAuthenticator != null && authID == selectedAuthenticator.getAuthenticatorId();
    }
    return result;
  }

  private void handleLoginFail(long authId, long errorCode, boolean isSSOFailed) {
    Logger.warn(Logger.LoggerModule.LIFECYCLE, this, "handleLoginFail", "authID = %s , error = %s", authId, errorCode);
    // The stored password is cleared only for authentication failures. Other errors keep it but
    // still prompt for credentials.
    if (ErrorMessages.isAuthenticationFailure(errorCode)) {
      clearAccountPassword();
    }
    notifyCredentialsRequired(authId, errorCode, isSSOFailed);
  }

  private void startHeartBeat() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "startHeartBeat", null);
    if (null == heartBeatTimer) {
      heartBeatTimer = new Timer();
      // The first tick comes at once, then one every 100 ms on the timer's own thread. Each tick
      // only posts to the main-thread handler.
      heartBeatTimer.schedule(
          new TimerTask() {
            @Override
            public void run() {
              sendHeartBeat();
            }
          },
          0,
          100L);
    }
  }

  private void stopHeartBeat() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "stopHearBeat", null);
    if (heartBeatTimer != null) {
      heartBeatTimer.cancel();
    }
    // The reference is dropped because a cancelled Timer cannot be scheduled again. The next
    // startHeartBeat then builds a new one.
    heartBeatTimer = null;
  }

  private void handleSignInRequired(long authId, long errorCode, boolean isSSOFailed) {
    // The heartbeat stops before the failure is handled, so no heartbeats run while listeners
    // prompt for credentials.
    stopHeartBeat();
    handleLoginFail(authId, errorCode, isSSOFailed);
  }

  private void handleSignedIn() {
    signedIn = true;
    errorCode = 0;
    updateProductMode();
    ElapsedTimer.getInstance().stop("PERFORMANCE METRICS SIGN IN", "Signed In");
    ElapsedTimer.getInstance().reset();
    JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setSignedInOnce(true);
    // rememberMe is reset on every successful sign-in.
    setRememberMe(false);
    OverallLifecycle.advanceLifecycleStatus();
    notifyPrimaryServiceSignedIn();
    // Provisioning is marked only when the pending record exists and its provision type is 1.
    if (pendingAccount != null && pendingAccount.provisionType == 1) {
      JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setProvisioned(true);
    }
    JcfServiceManager.getInstance()
        .getImServiceManager()
        .getInstantMessageManager()
        .onPrimaryServiceSignedIn();
  }

  private void handleSignedOut() {
    // Without this guard, a SIGNEDOUT state that arrives before any sign-in, or arrives twice,
    // would notify listeners and unregister the callback again.
    if (signedIn) {
      LocaleUtils.onSignedOut();
      Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "HandlePrimaryServiceSignedOut", null);
      signedIn = false;
      userAuthenticated = false;
      serviceReady = false;
      stopHeartBeat();
      notifyPrimaryServiceSignedOut();
      systemService.unregisterSCFCallback(scfCallback);
    }
  }

  /**
   * The SSO browser is set on every call. The two prompt callbacks are created and registered only
   * once; later calls reuse them.
   */
  private void registerSSOCallbacks() {
    JabberSSOBrowser browser = JabberSSOBrowser.getInstance();
    lifeCycle.setSSOBrowser(browser);
    if (ssoExpiryPromptCallback == null) {
      ssoExpiryPromptCallback =
          new SSOSessionExpiryPromptCallback() {
            private static void showTokenExpired() {
              Logger.debug(
                  Logger.LoggerModule.LIFECYCLE,
                  LifeCycleManager.class,
                  "OnSSOSessionExpiryPromptRequired",
                  "In run queue, begin show token expired dialog");
              DialogController.getInstance().showTokenExpiredDialog();
            }

            @Override
            public void OnSSOSessionExpiryPromptRequired() {
              Logger.debug(
                  Logger.LoggerModule.LIFECYCLE,
                  LifeCycleManager.class,
                  "OnSSOSessionExpiryPromptRequired",
                  null);
              // The dialog is shown from the main thread because the prompt request can arrive on
              // another thread.
              mainHandler.post(() -> showTokenExpired());
            }
          };
      lifeCycle.RegisterSSOSessionExpiryPromptCallback(ssoExpiryPromptCallback);
    }
    if (refreshTokenPromptCallback == null) {
      refreshTokenPromptCallback =
          new RefreshTokenAboutToExpirePromptCallback() {
            private static void showTokenAboutToExpire() {
              Logger.debug(
                  Logger.LoggerModule.LIFECYCLE,
                  LifeCycleManager.class,
                  "OnRefreshTokenAboutToExpirePromptRequired",
                  "show token about to expired dialog");
              DialogController.getInstance().showRefreshTokenDialog();
            }

            @Override
            public void OnRefreshTokenAboutToExpirePromptRequired() {
              Logger.debug(
                  Logger.LoggerModule.LIFECYCLE,
                  LifeCycleManager.class,
                  "OnRefreshTokenAboutToExpirePromptRequired",
                  null);
              mainHandler.post(() -> showTokenAboutToExpire());
            }
          };
      lifeCycle.RegisterRefreshTokenAboutToExpirePromptCallback(refreshTokenPromptCallback);
    }
  }

  /**
   * Builds the reset callback once and reuses it. A reset request clears configuration data and
   * file caches on the main thread, whatever option it carries.
   */
  private ProviderResetDataCallback getResetDataCallback() {
    if (resetDataCallback == null) {
      resetDataCallback =
          new ProviderResetDataCallback() {
            private static void clearAllData() {
              JcfServiceManager.getInstance()
                  .getConfigManager()
                  .clearData();
              JabberFilesManager.getInstance().clearAllCaches();
            }

            @Override
            public void InvokeResetData(ResetDataOption option) {
              mainHandler.post(() -> clearAllData());
            }
          };
    }

    return resetDataCallback;
  }

  /**
   * Runs only when saving passwords is not allowed and a pending record exists. The record gets
   * rememberMe false and, if the store has credentials, their verified flag and username, and is
   * then persisted again.
   */
  private void updateCredentialIfNotAllowed() {
    if (!JcfServiceManager.getInstance()
        .getSystemServiceManager()
        .isSavePasswordAllowed() && pendingAccount != null) {
      pendingAccount.rememberMe = false;
      if (getCredentials() != null) {
        pendingAccount.verified = getCredentials().getVerified();
        pendingAccount.username = getCredentials().getUsername();
      }
      Logger.debug(Logger.LoggerModule.LIFECYCLE, LifeCycleManager.class, "updateCredentialIfNotAllowed", "Change Remember me to false");
      persistPendingAccount();
    }
  }

  private void persistPendingAccount() {
    persistCredentials(pendingAccount);
  }

  /**
   * Level 2 when detail logging is enabled in settings, otherwise 1; this is applied on every
   * sign-in.
   */
  private void updateLogLevel() {
    if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isDetailLogEnabled()) {
      Logger.setLogLevel(2);
    } else {
      Logger.setLogLevel(1);
    }
  }

  private void dispatchStateChanged() {
    for (LifeCycleStateListener lifeCycleListener : stateListeners) {
      lifeCycleListener.onLifeCycleStateChanged(lifeCycleState);
    }
  }

  private void dispatchCredentialsRequired(long authID, long errorCode, boolean isSSOFailed) {
    for (SignInListener listener : signInListeners) {
      listener.onNeedCredentials(authID, errorCode, isSSOFailed);
    }
  }

  public void cancelSingleSignOn() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "cancelSingleSignOn", null);
    lifeCycle.CancelSingleSignOn();
  }

  public void clearManualSelector() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "cleanManualSelector", null);
    systemService.getManualConnectionSettings().setSelectedAuthenticator(null);
  }

  void clearPendingAccount() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "cleanPendingAccount", null);
    pendingAccount = null;
  }

  void clearErrorCode() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "clearErrorCode", null);
    errorCode = 0;
  }

  /**
   * The record travels as the message object with code 1003. It is handled on the work handler's
   * thread, not on the caller's.
   */
  public void sendCredentialsMessage(EventRecord eventRecord) {
    Message message = Message.obtain();
    message.what = 1003;
    message.obj = eventRecord;
    JcfServiceManager.getInstance()
        .getSystemServiceManager()
        .workHandler
        .sendMessage(message);
  }

  /**
   * Same pattern as sendCredentialsMessage, with code 1005 and the raw email string as the object.
   */
  public void sendEmailMessage(String emailString) {
    Message message = Message.obtain();
    message.what = 1005;
    message.obj = emailString;
    JcfServiceManager.getInstance()
        .getSystemServiceManager()
        .workHandler
        .sendMessage(message);
  }

  public void refreshAccessToken() {
    lifeCycle.RefreshNewAccessToken();
  }

  /**
   * Only queues the selection with code 1004. The lookup and update happen later in
   * handleManualSelected.
   */
  public void requestManualSelection(ManualSelection manualSelection) {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "doNeedManualSelected", "authID = %s", manualSelection.authenticatorId);
    Message message = Message.obtain();
    message.what = 1004;
    message.obj = manualSelection;
    JcfServiceManager.getInstance()
        .getSystemServiceManager()
        .workHandler
        .sendMessage(message);
  }

  public void renewOAuthSession() {
    lifeCycle.RenewOAuthSession();
  }

  /**
   * The reset callback is registered once, since the field stays non-null after
   * getResetDataCallback. With upgrade true the secure phone certificate is kept; otherwise
   * everything is cleared.
   */
  void resetData(boolean upgrade) {
    if (resetDataCallback == null) {
      lifeCycle.RegisterResetCallback(getResetDataCallback());
    }
    if (upgrade) {
      lifeCycle.ResetData(
          lifeCycleCallback, ResetDataOption.NOT_CLEAR_SECURE_PHONE_CERT);
    } else {
      lifeCycle.ResetData(lifeCycleCallback, ResetDataOption.CLEAR_ALL);
    }
  }

  /**
   * Duplicates are found with contains, so adding the same listener twice registers it once. The
   * same holds for the other add methods.
   */
  public void addSignInListener(SignInListener listener) {
    if (!signInListeners.contains(listener)) {
      signInListeners.add(listener);
    }
  }

  void signOut() {
    Logger.info(Logger.LoggerModule.LIFECYCLE, this, "doSignOut", null);
    lifeCycle.Stop();
  }

  public void addStateListener(LifeCycleStateListener listener) {
    if (!stateListeners.contains(listener)) {
      stateListeners.add(listener);
    }
  }

  /**
   * A plain start is the same as startLifeCycle(false). Whether a full login runs then depends
   * only on the day-0 check.
   */
  public void start() {
    startLifeCycle(false);
  }

  public void addPrimaryServiceListener(PrimaryServiceListener listener) {
    if (!primaryServiceListeners.contains(listener)) {
      primaryServiceListeners.add(listener);
    }
  }

  /**
   * Order matters here. The error code is cleared and quitting is cancelled, and the heartbeat
   * starts before the lifecycle does. For a user who never signed in, legacy data is migrated
   * before applyInitialized, and the day-0 check is made again after it.
   */
  public void startLifeCycle(boolean fromFCM) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, this, "doStart", "fromFCM:" + fromFCM);
    clearErrorCode();
    JcfServiceManager.getInstance()
        .getTelephonyServiceManager()
        .getTelephonyController()
        .setAppQuitting(false);
    startHeartBeat();
    if (OverallLifecycle.isBeforeDay0SignedIn()) {
      systemServiceManager.migrateLegacyData();
    }
    OverallLifecycle.applyInitialized(fromFCM);
    // Users who never signed in get the Chromebook config reset and reapplied.
    if (OverallLifecycle.isBeforeDay0SignedIn()) {
      systemServiceManager.resetChromebookConfig();
      configureChromebookEdge();
    }
    // SSO callbacks are registered early only when the built-in SSO browser flag is off and the
    // stored credentials for the last authenticator use SSO.
    long primaryAuthenticatorId =
        JcfServiceManager.getInstance()
            .getConfigManager()
            .getSettingsDelegate()
            .getLastAuthId();
    if (primaryAuthenticatorId != 0) {
      Credentials credentials =
          systemServiceManager.getCredentialsStore().getCredentials(primaryAuthenticatorId);
      if (!JabberSSOBrowser.enabled && credentials != null && credentials.getIsSSOEnabled()) {
        registerSSOCallbacks();
      }
    }
    // A full Start runs when called with fromFCM or before day 0; otherwise StartWithoutLogin is
    // used. In both cases the SCF callback is registered afterwards.
    if (fromFCM || OverallLifecycle.isBeforeDay0SignedIn()) {
      lifeCycle.Start(lifeCycleCallback);
    } else {
      lifeCycle.StartWithoutLogin(lifeCycleCallback);
    }
    systemService.registerSCFCallback(scfCallback);
  }

  public void addServiceReadyListener(ServiceReadyListener listener) {
    if (!serviceReadyListeners.contains(listener)) {
      serviceReadyListeners.add(listener);
    }
  }

  /**
   * Returns the in-memory id from the observer or the last credentials request, not the persisted
   * last-auth id.
   */
  public long getAuthenticatorId2() {
    return this.authenticatorId;
  }

  /**
   * The cancel goes through the manager instance held by JcfServiceManager, then the session is
   * set up again on this lifecycle.
   */
  public void renewSSOSession() {
    Logger.info(Logger.LoggerModule.LIFECYCLE, this, "renewSSOSession", "Cancel last SSO session first");
    JcfServiceManager.getInstance()
        .getSystemServiceManager()
        .getLifeCycleManager()
        .cancelSingleSignOn();
    Logger.info(Logger.LoggerModule.LIFECYCLE, this, "renewSSOSession", "Try to renew SSO Session");
    lifeCycle.RestablishSSOSession();
  }

  /**
   * Returns null when the last-auth id is 0, which is logged as an error, or when the service has
   * no credentials for that id.
   */
  public Credentials getCredentials() {
    long primaryAuthenticatorId =
        JcfServiceManager.getInstance()
            .getConfigManager()
            .getSettingsDelegate()
            .getLastAuthId();
    Credentials ac = null;
    if (primaryAuthenticatorId != 0) {
      ac = systemService.GetCredentialsForService(primaryAuthenticatorId);
    } else {
      Logger.error(Logger.LoggerModule.LIFECYCLE, this, "getCredentials", "we don't expect to use 0 as authID!");
    }
    return ac;
  }

  /**
   * Runs only when saving passwords is not allowed. It overwrites the stored credentials with an
   * empty secret and rememberMe false, and keeps the username and id.
   */
  public void saveCredentials() {
    if (!JcfServiceManager.getInstance()
        .getSystemServiceManager()
        .isSavePasswordAllowed()) {
      Credentials newAuthenticatorCredentials = getCredentials();
      if (newAuthenticatorCredentials != null) {
        EventRecord record =
            EventRecord.create(
                newAuthenticatorCredentials.getUsername(),
                SecureBytes.EMPTY,
                newAuthenticatorCredentials.getAuthenticatorId(),
                false);
        persistCredentials(record);
      }
    }
  }

  public long getErrorCode() {
    return this.errorCode;
  }

  public void setRememberMe(boolean value) {
    this.rememberMe = value;
  }

  /** The authenticator of the current or last sign-in. */
  public long getAuthenticatorId() {
    return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getLastAuthId();
  }

  /** Whether a screen that needs sign-in should open the sign-in screen itself. */
  public boolean hasPendingSignInIntent() {
    return pendingSignInIntent;
  }

  public void setPendingSignInIntent(boolean pending) {
    pendingSignInIntent = pending;
  }

  public boolean isManualSelecting() {
    return manualSelecting;
  }

  /**
   * Always returns a new object. With no selection the id stays 0 and both servers stay null. Ids
   * 1200 and 1000 fill only the primary; 2100 fills both from slots 0 and 2; any other id leaves
   * the servers null.
   */
  public ManualSelection getManualSelection() {
    ManualSelection ret = new ManualSelection();
    AuthenticatorInfo authenticatorInfo =
        systemService.getManualConnectionSettings().getSelectedAuthenticator();
    if (authenticatorInfo != null) {
      ret.authenticatorId = authenticatorInfo.getAuthenticatorId();
      if (ret.authenticatorId == 1200L) {
        ret.primaryServer = authenticatorInfo.getConnectionSettings().get(0).getValue();
      } else if (ret.authenticatorId == 2100L) {
        ret.primaryServer = authenticatorInfo.getConnectionSettings().get(0).getValue();
        ret.secondaryServer = authenticatorInfo.getConnectionSettings().get(2).getValue();
      } else if (ret.authenticatorId == 1000L) {
        ret.primaryServer = authenticatorInfo.getConnectionSettings().get(0).getValue();
      }
    }
    return ret;
  }

  public int getRefreshTokenRemainingTime() {
    return lifeCycle.GetRefreshTokenRemainingTime();
  }

  public SingleSignOnSessionState getSSOSessionState() {
    return lifeCycle.getSSOSessionState();
  }

  public void setManualSelecting(boolean manualSelecting) {
    this.manualSelecting = manualSelecting;
  }

  /**
   * Starts the sign-in timer that handleSignedIn stops. The record is stored and persisted before
   * start() runs.
   */
  void submitPendingAccount(EventRecord pendingAccount) {
    ElapsedTimer.getInstance().start("PERFORMANCE METRICS SIGN IN");
    this.pendingAccount = pendingAccount;
    persistPendingAccount();
    start();
  }

  /**
   * The result is passed straight to the lifecycle; the call itself changes no state here.
   */
  public void setLocalAuthenticationResult(boolean result) {
    Logger.info(
        Logger.LoggerModule.LIFECYCLE,
        this,
        "setLocalAuthenticationResult",
        "when day1 sign in, biometric confirm result: %s",
        result);
    lifeCycle.setLocalAuthenticationResult(result);
  }

  /**
   * Starts the timer that OnSSOBrowserRequired stops. The email is set before the lifecycle is
   * started again.
   */
  void submitUserEmail(String email) {
    ElapsedTimer.getInstance().start("PERFORMANCE METRICS DETERMINESSO");
    systemService.setUserProfileEmailAddress(email);
    start();
  }

  void handleManualSelected(ManualSelection manualSelection) {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "handleManualSelected", "authID = %s", manualSelection.authenticatorId);
    setManualAuthenticator(manualSelection.authenticatorId, manualSelection);
  }

  public void removeSignInListener(SignInListener listener) {
    signInListeners.remove(listener);
  }

  public void removeStateListener(LifeCycleStateListener listener) {
    stateListeners.remove(listener);
  }

  public void removePrimaryServiceListener(PrimaryServiceListener listener) {
    primaryServiceListeners.remove(listener);
  }

  public void removeServiceReadyListener(ServiceReadyListener listener) {
    serviceReadyListeners.remove(listener);
  }

  /**
   * Checks only authenticator id 2100, whichever authenticator is active.
   */
  public boolean isExternalBrowserAllowed() {
    return lifeCycle.getAllowExternalBrowser(2100L);
  }

  /**
   * Records with a null username or password are skipped. The byte array is passed with its length
   * and wiped right after the native update.
   */
  public void persistCredentials(EventRecord eventRecord) {
    if (eventRecord.username != null && eventRecord.password != null) {
      SecureBytes secureBytes = eventRecord.password;
      // get the raw byte[]
      byte[] rawSecureBytes = secureBytes.getBytes();
      SFHelper.SecureUpdateCredentials(eventRecord.username, rawSecureBytes, rawSecureBytes.length, eventRecord.authenticatorId, eventRecord.rememberMe, eventRecord.verified);
      // clear the raw byte[]
      SecureBytes.clear(rawSecureBytes);
    }
  }

  public boolean isRememberMe() {
    return rememberMe;
  }

  public boolean isDiscovering() {
    return lifeCycleState == LifeCycleState.DISCOVERING;
  }

  public boolean hasManualAuthenticatorSelected() {
    return systemService.getManualConnectionSettings().getSelectedAuthenticator() != null;
  }

  public boolean isPhoneMode() {
    return phoneMode;
  }

  public boolean isResetting() {
    return lifeCycleState == LifeCycleState.RESETTING;
  }

  public boolean isServiceReady() {
    return serviceReady;
  }

  /**
   * Uses the credentials store, while getCredentials asks the system service. A last-auth id of 0
   * is still looked up here and is not logged.
   */
  public boolean isSsoEnabled() {
    long primaryAuthenticatorId =
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getLastAuthId();
    Credentials credentials =
        JcfServiceManager.getInstance()
            .getSystemServiceManager()
            .getCredentialsStore()
            .getCredentials(primaryAuthenticatorId);
    return credentials != null && credentials.getIsSSOEnabled();
  }

  /**
   * Reads the cached lifecycle state. isReadyToUse uses the signedIn flag instead, so for a short
   * time the two can disagree.
   */
  public boolean isSignedIn() {
    return lifeCycleState == LifeCycleState.SIGNEDIN;
  }

  /**
   * With the messaging-mode check false, being signed in is enough. With it true,
   * onUserAuthenticated must also have arrived: signed in but not yet authenticated gives false.
   */
  public boolean isReadyToUse() {
    return signedIn && (!systemService.isSparkMessagingMode() || userAuthenticated);
  }

  public boolean isSignedOut() {
    return lifeCycleState == LifeCycleState.SIGNEDOUT;
  }

  public boolean isSigningIn() {
    return lifeCycleState == LifeCycleState.SIGNINGIN;
  }

  public boolean isSigningOut() {
    return lifeCycleState == LifeCycleState.SIGNINGOUT;
  }

  /** Receives life cycle state changes */
  public interface LifeCycleStateListener {
    void onLifeCycleStateChanged(LifeCycleState state);
  }

  /** Receives requests for credentials, user email and local authentication */
  public interface SignInListener {
    void onNeedUserEmail(long errorCode);

    void onNeedCredentials(long authId, long errorCode, boolean isSSOFailed);

    void onNeedLocalAuthentication();
  }

  /** Receives primary service sign in and sign out */
  public interface PrimaryServiceListener {
    void onPrimaryServiceSignedOut();

    void onPrimaryServiceSignedIn();
  }

  /** Receives service ready and user authenticated events */
  public interface ServiceReadyListener {
    void onUserAuthenticated();

    void onServiceReady();
  }

  /** Manual Selected authenticator struct */
  public static class ManualSelection {
    /**
     * 0 means no authenticator was selected.
     */
    public long authenticatorId;
    public String primaryServer;
    /**
     * Read and written only for authenticator id 2100, as slot 2 of its connection settings.
     */
    public String secondaryServer;
  }
}
