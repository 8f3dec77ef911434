/*
 * Base class that drives one group of service feature sets through a start/stop lifecycle and
 * offers credential checks for the service's auth id. startFeatureSet and stopFeatureSet ask
 * SystemService to start or stop the ids a subclass supplies through initFeatureSetTypes. The
 * asynchronous lifecycle callback then moves the shared state field among NONE, IN_PROGRESS,
 * STARTED, STOPPING, STOPPED and FAILED. Listeners hear of changes on the main thread. A stop
 * requested while a start is in progress is remembered and carried out once the start succeeds,
 * and the available flag set by the callbacks gates hasValidCredentials.
 */
package com.cisco.jabber.service.featuresets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.provision.EventRecord;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.FeatureSetLifecycleCallback;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.utils.Logger;
import app.security.SecureBytes;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFeatureSet {

   public static enum FeatureSetState {
      NONE,
      IN_PROGRESS,
      STARTED,
      FAILED,
      STOPPING,
      STOPPED
   }

   public static interface FeatureSetListener {
      void onStateChanged(AbstractFeatureSet featureSet, FeatureSetState state);
   }

   protected final Context context;
   /**
    * Main-looper handler, so listener callbacks run on the main thread.
    */
   protected final Handler handler = new Handler(Looper.getMainLooper());
   protected FeatureSetState state = FeatureSetState.NONE;

   /**
    * Set to true by a successful start and to false by a stop; while it is false,
    * hasValidCredentials returns false.
    */
   boolean available;
   /**
    * Built by the subclass's initFeatureSetTypes on the first start while it is still null, then
    * reused for every Start and Stop call.
    */
   UnsignedIntVector featureSetIds;
   final SystemService systemService;

   private FeatureSetLifecycleCallback lifecycleCallback;
   /**
    * Set when stopFeatureSet is called during IN_PROGRESS; cleared by each of the three lifecycle
    * results.
    */
   private boolean forceStopPending;
   private final List<FeatureSetListener> listeners = new ArrayList();

   public AbstractFeatureSet(SystemService systemService) {
      this.context = JabberApplication.requireInstance();
      this.systemService = systemService;
   }

   /**
    * Created lazily on the first start and kept, so Stop receives the same callback object that
    * Start was given.
    */
   private void createLifecycleCallback() {

      lifecycleCallback = new FeatureSetLifecycleCallback() {

         @Override
         public void OnFeatureSetsStarted(UnsignedIntVector feature_set_ids) {
            state = FeatureSetState.STARTED;
            setAvailable(true);

            // A stop requested mid-start runs here; stopFeatureSet moves state to STOPPING before
            // the notification below is posted.
            if(forceStopPending) {
               Logger.info(Logger.LoggerModule.LIFECYCLE, this, "OnFeatureSetsStarted", "isForceStop = %s, so do stopFeatureSet again", true);
               forceStopPending = false;
               stopFeatureSet();
            }

            notifyStateChanged();
         }

         @Override
         public void OnFeatureSetsStartFailed(UnsignedIntVector feature_set_ids, ServiceEventVector service_events) {
            forceStopPending = false;
            Logger.warn(Logger.LoggerModule.LIFECYCLE, this, "OnFeatureSetsStartFailed", "isForceStop = %s", false);
            state = FeatureSetState.FAILED;
            notifyStateChanged();
         }

         @Override
         public void OnFeatureSetsStopped(UnsignedIntVector feature_set_ids) {
            Logger.info(Logger.LoggerModule.LIFECYCLE, this, "OnFeatureSetsStopped", "isForceStop = %s", forceStopPending);
            forceStopPending = false;
            state = FeatureSetState.STOPPED;
            setAvailable(false);
            notifyStateChanged();
         }
      };
   }

   public abstract long getAuthId();

   protected abstract void initFeatureSetTypes();

   public Credentials getCredentials() {
      return this.getCredentialsById(getAuthId());
   }

   public Credentials getCredentialsById(long authId) {
      return this.systemService.GetCredentialsForService(authId);
   }

   public FeatureSetState getState() {
      return state;
   }

   public boolean hasSignInCredentials() {
      return this.hasValidCredentials(this.getCredentials());
   }

   /**
    * Valid only when the set is available and either the username and this set's stored password
    * are both non-empty or the credentials have SSO enabled. The password check uses getAuthId,
    * not the credentials passed in.
    */
   public boolean hasValidCredentials(Credentials credentials) {
      if (credentials == null) {
         return false;
      }

      boolean hasPassword = !isPasswordEmpty();
      boolean hasCredentials = !TextUtils.isEmpty(credentials.getUsername())
            && hasPassword;

      return available && (hasCredentials || isSsoEnabledForCredentials(credentials));
   }

   /**
    * True in NONE, FAILED, STOPPING and STOPPED.
    */
   public boolean canStartFeatureSet() {
      boolean result = state != FeatureSetState.IN_PROGRESS && !isStarted();

      Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "isCanStartFeatureSet", "feature set state: %s", state + "Result: " + result);

      return result;
   }

   /**
    * True only in IN_PROGRESS and STARTED, because isStopped covers NONE, STOPPED and FAILED.
    */
   public boolean canStopFeatureSet() {
      boolean result = state != FeatureSetState.STOPPING && !isStopped();

      Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "isCanStopFeatureSet", "feature set state: %s", state + "Result: " + result);

      return result;
   }

   /**
    * Reads the stored password bytes for this auth id and clears them right after the length
    * check.
    */
   public boolean isPasswordEmpty() {
      byte[] password = SFHelper.getSecurePasswordFromCredentials((int) getAuthId());
      final boolean isEmpty = password == null || password.length == 0;
      SecureBytes.clear(password);

      return isEmpty;
   }

   public boolean isStarted() {
      return state == FeatureSetState.STARTED;
   }

   public boolean isStopped() {
      return state == FeatureSetState.NONE || state == FeatureSetState.STOPPED  || state == FeatureSetState.FAILED;
   }

   /**
    * Returns false for three fixed auth ids; updateCredentials uses this to decide whether the SSO
    * skip rule applies.
    */
   private boolean isNotExcludedService(long authId) {
      return authId != 2100 && authId != 1404 && authId != 3000;
   }

   /**
    * Returns false and logs an error when no credentials exist for this auth id.
    */
   public boolean isSsoEnabledForService() {
      boolean result = false;
      final Credentials credentials = this.getCredentials();

      if (credentials != null) {
         result = credentials.getIsSSOEnabled();
      } else {
         Logger.error(Logger.LoggerModule.TELEPHONY, this, "isSSOFeatureSet", "authID = %s credential is Null!", getAuthId());
      }

      return result;
   }

   public boolean isSsoEnabledForCredentials(Credentials credentials) {
      boolean result = false;
      if (credentials != null) {
         result = credentials.getIsSSOEnabled();
      } else {
         Logger.error(Logger.LoggerModule.TELEPHONY, this, "isSSOFeatureSet", " with credentials: authID = %s credential is Null!", getAuthId());
      }

      return result;
   }

   public boolean isSsoBypassed() {
      return false;
   }

   public void removeListener(FeatureSetListener listener) {
      listeners.remove(listener);
   }

   /**
    * The runnable reads state when it runs, not when it is posted, so listeners get the state
    * current at dispatch; two quick changes can both deliver the later state.
    */
   protected void notifyStateChanged() {
      Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "notifyFeatureSetStateChanged", "feature set state: %s", state);

      handler.post(new Runnable() {
         @Override
         public void run() {
            for (FeatureSetListener listener : listeners) {
               listener.onStateChanged(AbstractFeatureSet.this, state);
            }
         }
      });
   }

   /**
    * A listener that is already registered is not added again, so it is notified once per change.
    */
   public void addListener(FeatureSetListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   public void setAvailable(boolean available) {
      this.available = available;
   }

   /**
    * If the set is already STARTED, listeners are simply told that state again; a start that is
    * already IN_PROGRESS is ignored.
    */
   public void startFeatureSet() {
      if (this.canStartFeatureSet()) {
         state = FeatureSetState.IN_PROGRESS;
         if (this.lifecycleCallback == null) {
            this.createLifecycleCallback();
         }
         if (this.featureSetIds == null) {
            this.initFeatureSetTypes();
         }
         // With no feature-set service, the set goes straight to FAILED and listeners are told.
         if (this.systemService.getFeatureSets() != null) {
            this.systemService.getFeatureSets().Start(this.lifecycleCallback, this.featureSetIds);
         } else {
            Logger.error(Logger.LoggerModule.LIFECYCLE, this, "startFeatureSet", "feature sets is null");
            state = FeatureSetState.FAILED;
            notifyStateChanged();
         }
      } else if (state != FeatureSetState.IN_PROGRESS) {
         notifyStateChanged();
      }
   }

   /**
    * From STARTED, asks the service to stop; during IN_PROGRESS, only records the request for
    * OnFeatureSetsStarted; in the other states, re-notifies the current state.
    */
   public void stopFeatureSet() {

      Logger.info(Logger.LoggerModule.LIFECYCLE, this, "stopFeatureSet", "feature set state: %s", state);

      if (this.isStarted()) {
         state = FeatureSetState.STOPPING;
         if (this.systemService.getFeatureSets() != null) {
            this.systemService.getFeatureSets().Stop(this.lifecycleCallback, this.featureSetIds);
         } else {
            Logger.error(Logger.LoggerModule.LIFECYCLE, this, "startFeatureSet", "feature sets is null");
            state = FeatureSetState.FAILED;
         }
      } else if(FeatureSetState.IN_PROGRESS == state) {
         forceStopPending = true;
      } else {
         notifyStateChanged();
      }
   }

   /**
    * Skips the update when the account's authenticator id is one of the three excluded ids and
    * that service has SSO enabled or SSO is bypassed. Otherwise, if username and password are both
    * set, passes them on with the password as a byte array and clears that copy afterwards.
    */
   void updateCredentials(EventRecord mAccount) {
      if (!isNotExcludedService(mAccount.authenticatorId) && (getCredentialsById(mAccount.authenticatorId).getIsSSOEnabled() || isSsoBypassed())) {
         return;
      }

      Logger.debug(Logger.LoggerModule.LIFECYCLE,this, "updateCredentials", "");

      if(mAccount.username != null && mAccount.password != null) {
            byte[] passwordBytes = mAccount.password.getBytes();
            SFHelper.SecureUpdateCredentials(mAccount.username, passwordBytes, passwordBytes.length, mAccount.authenticatorId, mAccount.rememberMe, mAccount.verified);
            SecureBytes.clear(passwordBytes);
      }
   }

   /**
    * Passes a record with an empty username and password for this set's auth id to
    * updateCredentials, so the same skip rule applies.
    */
   public void deleteAccount() {
      Logger.info(Logger.LoggerModule.LIFECYCLE, this,"deleteAccount", null);
      this.updateCredentials(EventRecord.create("", SecureBytes.EMPTY, getAuthId(), true));
   }

   /**
    * hook for after feature set started do something
    */
   public void doAfterFeatureSetStarted() {
      Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "doAfterFeatureSetStarted", "feature set state: %s", state);
   }
}
