/*
 * Keeps one meeting site account in step with the meeting service. It caches the account details
 * the service reports, an integer meeting state and a last error code, and it fans events out to
 * two listener lists. Callbacks registered in initFeatureSetTypes drive most updates: activation
 * results go through handleSiteActivated, which sets the error and the state. Every
 * setMeetingState call re-notifies site listeners through onAccountChanged. The sign-in paths
 * doAuthenticate and activateAccount set the activating state. activateAccount also stores
 * credentials before it schedules a delayed hand-off of the stored username and password to the
 * service, which runs only once the feature set has started.
 */
package com.cisco.jabber.service.featuresets;

import android.content.Intent;
import android.text.TextUtils;

import app.meeting2.LoggingMeetingAccountCallback;
import app.meeting2.MeetingServiceObserverDefault;
import app.notification.NotificationHelper;
import app.provision.EventRecord;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingAccountInfo;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingService;
import com.cisco.jabber.jcf.meetingservicemodule.MeetingServiceFeatureSetTypes;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.MeetingConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.meeting.MeetingUrlChangedDialogActivity;
import com.cisco.jabber.signin.sso.MeetingSSOBrowser;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import app.security.SecureBytes;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class MeetingFeatureSet extends AbstractFeatureSet {
  /**
   * Created lazily by getMeetingAccount or by the account callbacks, so it can stay null until one
   * of them runs. reconnect and reconnectRefresh check for that before reading it.
   */
  private MeetingAccountData meetingAccount;
  // 3001 active, 3002 activating, 3003 error, 3004 inactive
  private int meetingState = 3004;
  /**
   * Zero after a successful activation. Otherwise it holds the service's site error, 34 when the
   * network is down, or 1 after an OAuth token error.
   */
  private int lastError = 0;
  /**
   * These are lists, not sets: the add methods skip duplicates, and the dispatch loops walk them
   * by index on whichever thread calls them.
   */
  private final ArrayList<SiteStatusListener> siteListeners = new ArrayList<>();
  private final ArrayList<CmrListener> cmrListeners = new ArrayList<>();
  private LoggingMeetingAccountCallback meetingAccountCallback;
  private MeetingServiceObserverDefault meetingServiceObserver;
  /**
   * Cleared by reconnect when it resets the active site, and set again by handleSiteActivated
   * whichever way activation turns out.
   */
  private boolean reconnectAllowed = true;
  /**
   * Fetched once at construction. initFeatureSetTypes skips observer registration when it is null.
   */
  private final MeetingService meetingService;
  private boolean webexAccount = false;
  /**
   * One cached instance, so scheduleActiveSiteCheck can cancel a pending post of it before posting
   * again.
   */
  private Runnable activeSiteRunnable;

  public MeetingFeatureSet(SystemService svc) {
    super(svc);
    meetingService = SFHelper.getMeetingService();
  }

  public void onInitialized() {
  }

  @Override
  public long getAuthId() {
    // The same id 3000 is passed directly to getCredentialsById and
    // getSecurePasswordFromCredentials in setActiveSiteInService.
    return 3000L;
  }

  @Override
  public boolean isSsoEnabledForService() {
    return getSiteConfig().isSsoMeetingSite();
  }

  @Override
  protected void initFeatureSetTypes() {
    // The observer and the callback are each created and registered only once; the null checks
    // keep repeated initialization from registering duplicates with the service.
    if (meetingService != null) {
      if (meetingServiceObserver == null) {
        createCalendarCallback();
        meetingService.addObserver(meetingServiceObserver);
      }

      if (meetingAccountCallback == null) {
        createSiteCallback();
        meetingService.registerMeetingAccountCallback(meetingAccountCallback);
      }
    }
    // The id vector is rebuilt on every call and always holds the meeting manager and meeting
    // account manager types.
    featureSetIds = new UnsignedIntVector();
    featureSetIds.add(MeetingServiceFeatureSetTypes.MeetingMgr.swigValue());
    featureSetIds.add(MeetingServiceFeatureSetTypes.MeetingAccountMgr.swigValue());
  }

  @Override
  protected void notifyStateChanged() {
    super.notifyStateChanged();
    // Binding and release run on the handler, not the caller's thread, and state is read when the
    // runnable runs rather than when it was posted.
    handler.post(new Runnable() {
      @Override
      public void run() {

        // Any state other than STARTED or STOPPED leaves the meeting manager untouched.
        if (state == FeatureSetState.STARTED) {
          JcfServiceManager.getInstance().getMeetingManager()
                  .bindIfNeeded(JabberApplication.getApplication());
        }

        if (state == FeatureSetState.STOPPED) {
          JcfServiceManager.getInstance().getMeetingManager()
                  .release(JabberApplication.getApplication());
        }
      }
    });
  }

  public MeetingAccountData getMeetingAccount() {
    if (meetingAccount == null) {
      meetingAccount = new MeetingAccountData();
    }
    return meetingAccount;
  }

  public String getLoginUsername() {
    if (systemService.getLifeCycle() != null) {
      // Keeps the part of the login username before the first '@', so "name@host" gives "name",
      // and a name without '@' comes back whole. Without a lifecycle it returns an empty string.
      return getCredentialsById(systemService.getLifeCycle().getLoginAuthenticator()).getUsername().split("@")[0];
    }
    return "";
  }

  public String getFederatedSsoUrl() {
    // Uses the cached account's siteUrl and siteName, so the URL reflects whatever
    // onSetMeetingAccount or onSSOSiteChecked last stored.
    return "https://" + meetingAccount.siteUrl + "/dispatcher/FederatedSSO.do?siteurl=" + meetingAccount.siteName +
            "&TYPE=PT";
  }

  public int getMeetingState() {
    return meetingState;
  }

  public int getLastError() {
    return lastError;
  }

  public boolean isWebexAccount() {
    return webexAccount;
  }

  public void setWebexAccount(boolean webexAccount) {
    this.webexAccount = webexAccount;
  }

  public boolean isCmrEnabled() {
    // Read live from the service on each call; nothing is cached here.
    return meetingService.getIsCMREnabled();
  }

  public void dispatchSiteStatusChanged(String siteUrl, boolean active) {
    if (!siteListeners.isEmpty()) {
      for (int i = 0; i < siteListeners.size(); i++) {
        // Each listener is called before its debug line is written.
        siteListeners.get(i).onSiteStatusChanged(siteUrl, active);
        Logger.debug(Logger.LoggerModule.MEETING, this, "notifyMeetingSSOSiteStatusChanged", siteListeners.get(i).toString());
      }
    }
  }

  public void dispatchSiteRemoved(String siteUrl) {
    if (!siteListeners.isEmpty()) {
      for (int i = 0; i < siteListeners.size(); i++) {
        siteListeners.get(i).onSiteRemoved(siteUrl);
      }
    }
  }

  private void notifySiteRemoved(String siteUrl) {
    dispatchSiteRemoved(siteUrl);
  }

  /**
   * Only flag 1 counts as active; any other value is reported to listeners as inactive.
   */
  private void notifySiteChecked(String siteUrl, int siteFlag) {
    dispatchSiteStatusChanged(siteUrl, siteFlag == 1);
  }

  private void createSiteCallback() {
    // Each override calls super first, so the logging base class sees the event before this class
    // acts on it.
    meetingAccountCallback = new LoggingMeetingAccountCallback() {
      @Override
      public void onSetMeetingAccount(boolean first, MeetingAccountInfo accountInfo) {
        super.onSetMeetingAccount(first, accountInfo);
        Logger.debug(Logger.LoggerModule.MEETING, this, "onSetMeetingAccount", null);
        if (meetingAccount == null) {
          meetingAccount = new MeetingAccountData();
        }
        // Only the first report copies the account fields. Later reports keep the earlier copy but
        // still notify listeners.
        if (first == true) {
          meetingAccount.siteUrl = accountInfo.getSiteUrl();
          meetingAccount.siteName = accountInfo.getSiteName();
          meetingAccount.userName = accountInfo.getUserName();
          meetingAccount.siteFlag = accountInfo.getSiteFlag();
          meetingAccount.isSso = accountInfo.getIsSSO();
          meetingAccount.siteR2Sec = accountInfo.getsiteR2Sec();
          meetingAccount.userToken = accountInfo.getUserToken();
          meetingAccount.encryptedPassword = accountInfo.getUserEncryptedPassword();
        }
        notifyAccountListeners();
      }

      @Override
      public void onMeetingSiteActived(String siteUrl, boolean isActived) {
        super.onMeetingSiteActived(siteUrl, isActived);
        Logger.info(Logger.LoggerModule.MEETING, this, "onMeetingSiteActived", "siteUrl = %s, activeFlag = %b", siteUrl, isActived);
        handleSiteActivated(siteUrl, isActived);
      }

      @Override
      public void onMeetingSiteChanged() {
        super.onMeetingSiteChanged();
        // A site change while the meeting is not active is ignored. Otherwise the account is
        // deleted first, and then the user is told through a notification when the app is not
        // active, or through a dialog when it is.
        if (!isMeetingActive()) {
          return;
        }
        deleteAccount();
        if (!JabberUtils.isJabberActive()) {
          Intent intent = new Intent(context, MeetingUrlChangedDialogActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          NotificationHelper.showMeetingUrlChangeNotification(context, intent);
        } else {
          MeetingUrlChangedDialogActivity.show(context);
        }
      }

      @Override
      public void onMeetingSiteRemoved(String siteUrl) {
        super.onMeetingSiteRemoved(siteUrl);
        Logger.debug(Logger.LoggerModule.MEETING, this, "onMeetingSiteRemoved", null);
        // The SSO browser's web view cache is cleared before listeners hear of the removal.
        MeetingSSOBrowser.getInstance().clearWebViewCache();
        notifySiteRemoved(siteUrl);
      }

      @Override
      public void onSSOSiteChecked(String siteUrl, String siteName, int siteFlag, boolean isAutoDiscovery) {
        super.onSSOSiteChecked(siteUrl, siteName, siteFlag, isAutoDiscovery);
        Logger.info(Logger.LoggerModule.MEETING, this, "onSSOSiteChecked", "siteUrl = %s, siteName = %s, ssoFlag = %d, isAutoDiscovery = %b",
                siteUrl, siteName, siteFlag, isAutoDiscovery);
        if (meetingAccount == null) {
          meetingAccount = new MeetingAccountData();
        }
        // Unlike onSetMeetingAccount, site URL and name are overwritten on every check. Listeners
        // get the status before the SSO config is updated.
        meetingAccount.siteUrl = siteUrl;
        meetingAccount.siteName = siteName;
        notifySiteChecked(siteUrl, siteFlag);
        // An SSO site is saved as the SSO meeting site. An auto-discovered one also becomes the
        // configured site URL and gets a background ticket refresh, while a manually checked one
        // only prepares the background web view.
        if (siteFlag == 1) {
          getSiteConfig().setSsoMeetingSite(siteUrl);
          if (isAutoDiscovery) {
            getSiteConfig().setSiteUrl(siteUrl);
            MeetingSSOBrowser.getInstance().refreshSessionTicketInBackground(siteUrl);
          } else {
            MeetingSSOBrowser.getInstance().initBackgroundWebView();
          }
        }
      }

      @Override
      public void requireRefreshSessionTicket(String siteUrl, boolean autoTicketRefresh) {
        super.requireRefreshSessionTicket(siteUrl, autoTicketRefresh);
        Logger.debug(Logger.LoggerModule.MEETING, this, "requireRefreshSessionTicket", "siteUrl = %s", siteUrl);
        MeetingSSOBrowser.getInstance().refreshSessionTicketInBackground(siteUrl);
      }
    };
  }

  private void createCalendarCallback() {
    meetingServiceObserver = new MeetingServiceObserverDefault() {
      @Override
      public void OnIsCMREnabledChanged() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "OnIsCMREnabledChanged", null);
        // The flag is read only for the log line; listeners get no value and must query it
        // themselves.
        boolean startFlag = meetingService.getIsCMREnabled();
        notifyCmrListeners();
        Logger.debug(Logger.LoggerModule.MEETING, this, "OnIsCMREnabledChanged", "isCMREnabled = %s", startFlag);
      }

      @Override
      public void OnIntegrationCalendarTypeChanged() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "OnIntegrationCalendarTypeChanged", null);
      }
    };
  }

  private void scheduleActiveSiteCheck() {
    // Removing the runnable first leaves at most one pending check, 1000 ms after the latest call.
    handler.removeCallbacks(getActiveSiteRunnable());
    handler.postDelayed(getActiveSiteRunnable(), 1000L);
  }

  private Runnable getActiveSiteRunnable() {
    if (activeSiteRunnable == null) {
      activeSiteRunnable = new Runnable() {
        @Override
        public void run() {
          Logger.info(Logger.LoggerModule.MEETING, this, "meeting setActiveSite", null);
          // retries every second until the feature set has started
          if (isFeatureSetStarted()) {
            setActiveSiteInService();
          } else {
            scheduleActiveSiteCheck();
          }
        }
      };
    }
    return activeSiteRunnable;
  }

  private boolean isFeatureSetStarted() {
    return isStarted();
  }

  /**
   * Used by reconnect: it is true only in state 3003 with a network connection.
   */
  private boolean shouldRetryOnNetwork() {
    boolean inErrorState = isStateError();
    boolean networkConnected = JabberUtils.isNetworkConnected();
    return inErrorState && networkConnected;
  }

  private void setActiveSiteInService() {
    // Does nothing without stored sign-in credentials or when meetings are disabled. The password
    // bytes are cleared right after the service call, so the plain copy in this array does not
    // outlive it.
    if (hasSignInCredentials() && getSiteConfig().isMeetingsEnabled()) {
      String account = getCredentialsById(3000L).getUsername();
      byte[] secPwd = SFHelper.getSecurePasswordFromCredentials(3000);
      String siteUrl = getSiteConfig().getSiteUrl();
      Logger.info(Logger.LoggerModule.MEETING, this, "setActiveSite", "siteUrl = %s", siteUrl);
      SFHelper.setMeetingActiveSite(siteUrl, account, secPwd, secPwd.length);
      SecureBytes.clear(secPwd);
    }
  }

  public void addCmrListener(CmrListener cmrListener) {
    // Duplicates are ignored, so a listener registered twice is still called once per event.
    if (!cmrListeners.contains(cmrListener)) {
      cmrListeners.add(cmrListener);
    }
  }

  public void removeCmrListener(CmrListener cmrListener) {
    // Removing a listener that is not registered does nothing.
    if (cmrListeners.contains(cmrListener)) {
      cmrListeners.remove(cmrListener);
    }
  }

  public void removeSiteListener(SiteStatusListener siteStatusListener) {
    if (siteListeners.contains(siteStatusListener)) {
      siteListeners.remove(siteStatusListener);
    }
  }

  public void onNetworkChanged(boolean connected) {
    // Only a disconnect changes anything here (error 34, state 3003); a reconnect leaves state as
    // it was.
    if (!connected) {
      setLastError(34);
      setMeetingState(3003);
    }
  }

  public void checkSsoSite(String siteUrl) {
    // State goes to inactive before the service is asked to check the site.
    setMeetingState(3004);
    meetingService.checkSSOSite(siteUrl);
  }

  public void removeSite() {
    // Calls the base deleteAccount directly, not this class's override, and then sets the state
    // and validity itself. It also asks the service to remove the configured site.
    super.deleteAccount();
    String siteUrl = getSiteConfig().getSiteUrl();
    meetingService.removeMeetingSite(siteUrl);
    setMeetingState(3004);
    getSiteConfig().setMeetingAccountValid(false);
  }

  public void doAuthenticate() {
    // Resets the account flag and the state, and starts the feature set if it is needed. When
    // isWebExServer is true, the server address becomes the site URL. State becomes 3002 in that
    // case or when sign-in credentials exist; otherwise it stays 3004.
    setWebexAccount(false);
    setMeetingState(3004);
    boolean ucmCredentials = getAccountConfig().isWebExServer();
    Logger.info(Logger.LoggerModule.MEETING, this, "doAuthenticate", "ucmCredentials is Webex account  " + ucmCredentials);
    if (getSiteConfig().isMeetingsEnabled()) {
      if (!isStarted()) {
        startFeatureSet();
      }
      if (ucmCredentials) {
        getSiteConfig().setSiteUrl(getSiteConfig().getServerAddress());
        setMeetingState(3002);
      } else if (hasSignInCredentials()) {
        setMeetingState(3002);
      }
    }
  }

  public void activateAccount(String username, SecureBytes password, String siteUrl, boolean encryptFlag) {
    EventRecord rec = new EventRecord();
    rec.username = username;
    rec.password = password;
    rec.rememberMe = encryptFlag;
    // The record carries the auth id (3000).
    rec.authenticatorId = getAuthId();
    rec.detail = siteUrl;

    // The URL is saved before credentials are updated, so the delayed setActiveSiteInService reads
    // this URL.
    getSiteConfig().setSiteUrl(siteUrl);

    // Stores the record's credentials; the service only receives them later from the delayed
    // check.
    updateCredentials(rec);

    if (!isStarted()) {
      startFeatureSet();
    }

    scheduleActiveSiteCheck();
    // State moves to activating at once, before the delayed check runs; handleSiteActivated sets
    // 3001 or 3003 once activation is reported.
    setMeetingState(3002);
  }

  public void reconnectRefresh() {
    Logger.debug(Logger.LoggerModule.MEETING, this, "do meeting reconnect refresh", null);
    // Apart from logging, it does nothing unless the feature set is started, credentials exist and
    // the network is connected.
    if (!isFeatureSetStarted()) {
      Logger.info(Logger.LoggerModule.MEETING, this, "featuresets is not started!", null);
      return;
    }

    if (!hasSignInCredentials()) {
      Logger.debug(Logger.LoggerModule.MEETING, this, "Meeting account not exist or not enabled, will not reconnect!", null);
      return;
    }

    if (!JabberUtils.isNetworkConnected()) {
      Logger.debug(Logger.LoggerModule.MEETING, this, "Network is not in corporate network, meeting will not reconnect!", null);
      return;
    }

    // The active site is reset only when meetings are enabled, the account is marked valid and a
    // cached account exists; SSO accounts pass false, all others true.
    if (getSiteConfig().isMeetingsEnabled() && getSiteConfig().isMeetingAccountValid()) {
      if (meetingAccount != null) {
        if (meetingAccount.isSso == true) {
          Logger.debug(Logger.LoggerModule.MEETING, this, "doReConnectRefresh", "MeetingAccount is sso");
          meetingService.resetActiveSite(false);
        } else {
          Logger.debug(Logger.LoggerModule.MEETING, this, "doReConnectRefresh", "MeetingAccount is none-sso");
          meetingService.resetActiveSite(true);
        }
      }
    }
  }

  public void reconnect(boolean networkAvailable) {
    // Runs in the error state with the network up, or when told the network is unavailable. With a
    // cached account it clears reconnectAllowed and resets the site, so state becomes 3002.
    // Without one, state changes only if an earlier call already cleared the flag and no
    // activation result has come in since.
    if (shouldRetryOnNetwork() || !networkAvailable) {
      if (meetingAccount != null) {
        reconnectAllowed = false;
        if (meetingAccount.isSso == true) {
          Logger.debug(Logger.LoggerModule.MEETING, this, "doReconnect", "MeetingAccount is sso");
          meetingService.resetActiveSite(false);
        } else {
          Logger.debug(Logger.LoggerModule.MEETING, this, "doReconnect", "MeetingAccount is none-sso");
          meetingService.resetActiveSite(true);
        }
      }
      if (!reconnectAllowed) {
        setMeetingState(3002);
      }
    }
  }

  public void notifyAccountListeners() {
    // Called from every setMeetingState, so listeners also learn of state changes through
    // onAccountChanged.
    if (!siteListeners.isEmpty()) {
      for (int i = 0; i < siteListeners.size(); i++) {
        siteListeners.get(i).onAccountChanged();
      }
    }
  }

  public void notifyCmrListeners() {
    if (!cmrListeners.isEmpty()) {
      for (int i = 0; i < cmrListeners.size(); i++) {
        cmrListeners.get(i).onCmrChanged();
      }
    }
  }

  public boolean isMeetingActive() {
    return meetingState == 3001;
  }

  public boolean isStateError() {
    return meetingState == 3003;
  }

  public void handleOAuthTokenError() {
    Logger.debug(Logger.LoggerModule.MEETING, this, "handleMeetingOAuthTokenError", null);
    // Error code 1 records this case in lastError.
    setLastError(1);
    setMeetingState(3003);
  }

  private MeetingConfigDelegate getSiteConfig() {
    // Looked up through the service manager on each call rather than cached.
    return JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate();
  }

  private SettingsDelegate getAccountConfig() {
    return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
  }

  @Override
  public void deleteAccount() {
    // Extends the base deletion by also marking the state inactive and the site account invalid.
    super.deleteAccount();
    setMeetingState(3004);
    getSiteConfig().setMeetingAccountValid(false);
  }

  public void handleSiteActivated(String siteUrl, boolean activeFlag) {
    // Success clears the error, stores the URL as the site, marks the account valid and sets state
    // 3001.
    if (activeFlag) {
      setWebexAccount(false);
      getSiteConfig().setSiteUrl(siteUrl);
      getSiteConfig().setMeetingAccountValid(true);
      setLastError(0);
      setMeetingState(3001);
      reconnectAllowed = true;
    } else {
      // An empty URL together with service error 7 and isWebExServer true marks the account with
      // the webexAccount flag.
      if (TextUtils.isEmpty(siteUrl) && meetingService.getSiteLastError() == 7
              && getAccountConfig().isWebExServer()) {
        setWebexAccount(true);
      }
      // When offline the error is 34, not the service's own code.
      if (!JabberUtils.isNetworkConnected()) {
        setLastError(34);
      } else {
        setLastError(meetingService.getSiteLastError());
      }
      setMeetingState(3003);
      // Either outcome allows reconnect again.
      reconnectAllowed = true;
    }
  }

  public void setMeetingState(int mState) {
    // Listeners are told after every assignment, even when the value does not change.
    meetingState = mState;
    notifyAccountListeners();
  }

  public void setLastError(int errorState) {
    lastError = errorState;
  }

  @Override
  public boolean hasSignInCredentials() {
    // Checks the password stored for this auth id and the username from getCredentials, then
    // clears the password bytes. The result also needs the inherited available flag.
    byte[] secPwd = SFHelper.getSecurePasswordFromCredentials((int) getAuthId());
    boolean passwordEmpty = (secPwd == null || secPwd.length == 0);
    boolean usernameValid = !TextUtils.isEmpty(getCredentials().getUsername());
    boolean result = (available && usernameValid && !passwordEmpty);

    SecureBytes.clear(secPwd);
    return result;
  }

  public void addSiteListener(SiteStatusListener siteStatusListener) {
    if (!siteListeners.contains(siteStatusListener)) {
      siteListeners.add(siteStatusListener);
    }
  }

  /**
   * Callbacks run on whichever thread calls the dispatch and notify methods that invoke them.
   */
  public interface SiteStatusListener {
    void onSiteStatusChanged(String siteUrl, boolean activeFlag);

    void onAccountChanged();

    void onSiteRemoved(String siteUrl);
  }

  /**
   * Called each time the service observer reports a change to the CMR setting.
   */
  public interface CmrListener {
    void onCmrChanged();
  }

  public void setActiveAccount(String token, String sessionTicket, String sequenceId, String userName, String siteId) {
    String siteUrl = getSiteConfig().getSiteUrl();
    // sequenceId and sessionTicket must parse as longs, or Long.parseLong throws
    // NumberFormatException before anything reaches the service.
    meetingService.setSessionTicketRefreshTime(Long.parseLong(sequenceId), Long.parseLong(sessionTicket));
    // The token's UTF-8 bytes go to the service as the password for the configured site URL and
    // are cleared afterwards.
    byte[] secPwd = token.getBytes(Charset.forName("UTF-8"));
    SFHelper.setMeetingActiveAccount(siteUrl, userName, secPwd, secPwd.length);
    SecureBytes.clear(secPwd);
  }

  /**
   * A plain mutable holder. String fields start empty rather than null and keep those values until
   * a callback copies service values in.
   */
  public static class MeetingAccountData {
    public String siteUrl = "";
    public String siteName = "";
    public String userName = "";
    public int siteFlag;
    public boolean isSso;
    public String siteR2Sec = "";
    public String userToken = "";
    public String encryptedPassword = "";
  }
}
