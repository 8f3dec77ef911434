/*
 * Decides what happens to each invalid server certificate, whether it comes from the inherited
 * OnInvalidCert callback or from requestDecision. A certificate that is auto-accepted or already
 * trusted is accepted at once. One that arrives while signing out or while suppressed is rejected
 * at once. Otherwise it is recorded as a PendingCert and CertAlertActivity is started with the
 * entry's timestamp as "id"; if no alert can be shown, that intent is queued for
 * showQueuedDialogs. A pending entry is settled through onCertAccepted or rejectCert, which answer
 * either its DecisionCallback or the native response kept in SFHelper at its responseIndex.
 * setLifecycle must run before any certificate arrives.
 */
package com.cisco.jabber.app.cert;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.notification.NotificationHelper;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.AcceptInvalidCertOption;
import com.cisco.jabber.jcf.systemservicemodule.AcceptInvalidCertOptionVector;
import com.cisco.jabber.jcf.systemservicemodule.InvalidCertReason;
import com.cisco.jabber.jcf.systemservicemodule.InvalidCertReasonVector;
import com.cisco.jabber.jcf.systemservicemodule.InvalidCertificateCallback;
import com.cisco.jabber.jcf.systemservicemodule.InvalidCertificateCallbackResponse;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 *  Handle certificate error callback.
 *
 */
public class CertAlertManager extends InvalidCertificateCallback {

  /**
   * Null until setLifecycle is called, yet dealInvalidCert and canShowAlert dereference it on
   * every certificate.
   */
  private LifeCycleManager lifecycle;

  /**
   * Unresolved certificates in arrival order; the order matters because each native entry's
   * responseIndex equals its position among the native responses stored in SFHelper.
   */
  private final ArrayList<PendingCert> pendingCerts = new ArrayList<>();
  private static CertAlertManager instance = new CertAlertManager();
  private boolean autoAcceptInvalidCert = false;
  /**
   * Set by dismissAll or setSuppressed; while true, new certificates that are neither
   * auto-accepted nor trusted are rejected without asking.
   */
  private boolean suppressed = false;

  /**
   * After sign-in, alerts are shown only while this is true; it also gates flushing ucCertIntents
   * in showQueuedDialogs.
   */
  public boolean showUcDialogs = false;

  /**
   * Intents that could not be shown before sign-in; showQueuedDialogs starts all of them
   * unconditionally.
   */
  private final List<Intent> impCertIntents = new ArrayList<>(2);
  /**
   * Intents that could not be shown after sign-in; these wait until showUcDialogs is true.
   */
  private final List<Intent> ucCertIntents = new ArrayList<>(2);
  /**
   * Number of native responses stored through SFHelper and not yet answered, so it is also the
   * responseIndex the next native entry receives.
   */
  private int pendingCallbacks = 0;

  private CertAlertManager() {
  }

  private boolean canShowAlert() {
    Logger.debug(Logger.LoggerModule.LIFECYCLE, CertAlertManager.class,
             "canShowCertAlert", "isAppForeGround=%s isProvisioned=%s", JabberUtils.isJabberActive(),
             lifecycle.isSignedIn());
    // An inactive app never shows alerts. When active, alerts are always allowed before sign-in,
    // but after sign-in only with showUcDialogs. Example: active, signed in, showUcDialogs false
    // gives false, so the intent goes to ucCertIntents.
    if (!JabberUtils.isJabberActive()) {
      return false;
    }

    if (!lifecycle.isSignedIn()) {
      return true;
    }

    if (showUcDialogs) {
      return true;
    }

    return false;
  }

  /**
   * Accepts or rejects an invalid certificate right away, or queues an alert asking the user.
   */
  private void dealInvalidCert(String certFingerprint, String identifierToDisplay,
                               String detailedMessage, String title,
                               InvalidCertReasonVector reasonVector,
                               X509Certificate userCerticate, StringVector reasonObjects,  // NOSONAR
                               boolean allowOverride, boolean installOnAccept,
                               InvalidCertificateCallbackResponse response,
                               boolean noShim, CertAlertManager.DecisionCallback callback) {

    Logger.debug(Logger.LoggerModule.JABBER, CertAlertManager.class,
             "dealInvalidCert", "certFingerprint=%s  identifierToDisplay=%s  finger=%s",
             certFingerprint, identifierToDisplay, CertValidation.hashName(userCerticate));

    // The key is identifier, "_" and the trimmed fingerprint, the same key onCertAccepted passes
    // to installCertificate.
    boolean isAcceptedByUser = CertValidation.isTrustedByApplication(userCerticate,
                               identifierToDisplay + "_" + certFingerprint.trim());
    boolean isSigningOut = lifecycle.isSignedOut() || lifecycle.isSigningOut() || lifecycle.isResetting();
    Logger.info(Logger.LoggerModule.JABBER, CertAlertManager.class, "dealInvalidCert",
             "isTrustedByApplication=%s,isSigningOut=%s", isAcceptedByUser, isSigningOut);

    // This check comes before the signing-out and suppressed check, so a trusted or auto-accepted
    // certificate is accepted even during sign-out; noShim chooses between the callback and the
    // native response.
    if (autoAcceptInvalidCert || isAcceptedByUser) {
      if (noShim) {
        callback.onDecision(true);
      } else {
        acceptForSession(response);
      }
      return;
    }

    if (isSigningOut || suppressed) {
      if (noShim) {
        callback.onDecision(false);
      } else {
        response.RejectInvalidCert();
      }
      return;
    }

    PendingCert certToAccept = new PendingCert();
    certToAccept.timestamp = System.currentTimeMillis();
    certToAccept.fingerprint = certFingerprint.trim();
    certToAccept.identifier = identifierToDisplay;
    certToAccept.certificate = userCerticate;
    certToAccept.allowOverride = allowOverride;
    certToAccept.installOnAccept = installOnAccept;
    certToAccept.hasCallback = noShim;
    certToAccept.callback = callback;

    // Revocation is set if any reason equals INVALID_REVOKED; a null or empty vector, as
    // requestDecision passes, leaves it false.
    certToAccept.expired = CertValidation.isCertExpired(userCerticate);
    if (reasonVector != null && reasonVector.size() > 0) {
      for (int i = 0; i < reasonVector.size(); i++) {
        if (reasonVector.get(i).swigValue() == InvalidCertReason.INVALID_REVOKED.swigValue()) {
          certToAccept.revoked = true;
          break;
        }
      }
    }

    // Example: with two unanswered native responses, the new entry gets responseIndex 2 and
    // pendingCallbacks becomes 3.
    if (!noShim) {
      certToAccept.responseIndex = pendingCallbacks;
      SFHelper.addInvalidCertficateCallbackResponse(response);
      pendingCallbacks++;
    }
    pendingCerts.add(certToAccept);

    Context context = JabberApplication.getApplication();
    Intent intent = new Intent(context, CertAlertActivity.class);
    // The intent is started from the application context, which needs a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The activity looks up its entry with findPending using this id, and isQueuedIntent matches
    // queued intents by it.
    intent.putExtra("id", certToAccept.timestamp);

    if (canShowAlert()) {
      context.startActivity(intent);
    } else {
      // When the app is inactive, a notification is posted as well, and the intent is queued by
      // sign-in state.
      if (!JabberUtils.isJabberActive()) {
        NotificationHelper.showCertificateInvalidNotification(context);
      }
      if (lifecycle.isSignedIn()) {
        ucCertIntents.add(intent);
        Logger.info(Logger.LoggerModule.LIFECYCLE, CertAlertManager.class, "add intent to ucCertDialogList", null);
      } else {
        impCertIntents.add(intent);
        Logger.info(Logger.LoggerModule.LIFECYCLE, CertAlertManager.class, "add intent to impCertDialogList", null);
      }
    }
  }

  public static CertAlertManager getInstance() {
    return instance;
  }

  /**
   * Accepts only for the current session; nothing is installed on this path.
   */
  private void acceptForSession(InvalidCertificateCallbackResponse response) {
    Logger.info(Logger.LoggerModule.LIFECYCLE, this, "OnInvalidCert", null);
    AcceptInvalidCertOptionVector optionsVector = new AcceptInvalidCertOptionVector();
    optionsVector.add(AcceptInvalidCertOption.ACCEPT_FOR_SESSION);
    response.AcceptInvalidCert(optionsVector);
  }

  @SuppressWarnings("deprecation")
  public static X509Certificate toX509Certificate(SslCertificate sslCert) {

    // Reads the certificate bytes that SslCertificate stores in its saved Bundle. It returns null
    // when they are absent and otherwise parses them with translatePEMtoCertificate.
    byte[] bytes = SslCertificate.saveState(sslCert).getByteArray("x509-certificate");
    if (bytes == null) {
      return null;
    } else {
      return CertValidation.translatePEMtoCertificate(bytes);
    }
  }

  /**
   * Native entry point: the PEM string is parsed, and noShim false routes the eventual answer back
   * through response.
   */
  @Override
  public void OnInvalidCert(String certFingerprint, String identifierToDisplay,
                            String detailedMessage, String title,
                            InvalidCertReasonVector reasonVector, String userCertificate,
                            StringVector reasonObjects, boolean allowOverride, boolean installOnAccept,
                            InvalidCertificateCallbackResponse response) {
    X509Certificate cert = CertValidation.translatePEMtoCertificate(userCertificate);
    dealInvalidCert(certFingerprint, identifierToDisplay, detailedMessage, title, reasonVector,
                    cert, reasonObjects, allowOverride, installOnAccept, response, false, null);
  }

  void onCertAccepted(PendingCert cert) {
    // A certificate that is no longer pending, for example one already settled, is ignored.
    int index = pendingCerts.indexOf(cert);
    if (index == -1) {
      return;
    }
    if (cert.hasCallback) {
      cert.callback.onDecision(true);
    } else {
      AcceptInvalidCertOptionVector optionsVector = new AcceptInvalidCertOptionVector();
      optionsVector.add(AcceptInvalidCertOption.ACCEPT_FOR_SESSION);
      SFHelper.getInvalidCertficateCallbackResponse(cert.responseIndex).AcceptInvalidCert(optionsVector);
      SFHelper.removeInvalidCertficateCallbackResponse(SFHelper.getInvalidCertficateCallbackResponse(
            cert.responseIndex));
      pendingCallbacks--;
      // Shifts native entries from this position on down by one, keeping indices dense. Example:
      // native entries at 0, 1 and 2; accepting index 1 moves the last one to 1, and
      // pendingCallbacks goes from 3 to 2.
      for (int i = index; i < pendingCerts.size(); i++) {
        if (!pendingCerts.get(i).hasCallback) {
          pendingCerts.get(i).responseIndex--;
        }
      }
    }
    pendingCerts.remove(cert);

    // Installation happens after removal and uses the same key that dealInvalidCert checks for
    // trust.
    if (cert.installOnAccept) {
      CertValidation.installCertificate(cert.certificate,
                                        cert.identifier + "_" + cert.fingerprint);
    }
  }

  /**
   * Queued as a pre-sign-in intent, then flushed straight away if the app is active.
   */
  void queueImpIntent(Intent intent) {
    impCertIntents.add(intent);
    if (JabberUtils.isJabberActive()) {
      showQueuedDialogs();
    }
  }

  public void dismissAll() {
    ucCertIntents.clear();
    impCertIntents.clear();
    // Walks backwards so each removal leaves the entries still to visit in place and renumbers
    // nothing not yet rejected; later certificates are then rejected until setSuppressed(false).
    for (int i = pendingCerts.size() - 1; i >= 0; i--) {
      rejectCert(pendingCerts.get(i));
    }
    suppressed = true;
  }

  /**
   * Matches by timestamp id and returns null once the entry has been settled.
   */
  PendingCert findPending(long id) {
    for (PendingCert pending : pendingCerts) {
      if (pending.timestamp == id) {
        return pending;
      }
    }
    return null;
  }

  public void setLifecycle(LifeCycleManager mLifeCycleManager) {
    lifecycle = mLifeCycleManager;
  }

  boolean isQueuedIntent(Intent intent) {
    if (intent == null) {
      return false;
    }
    // The defaults differ (-2 and -1), so an incoming intent without "id" never matches a queued
    // one that also lacks it.
    long id = intent.getLongExtra("id", -2);
    for (Intent i : impCertIntents) {
      if (i.getLongExtra("id", -1) == id) {
        return true;
      }
    }
    return false;
  }

  /**
   * Mirrors onCertAccepted but rejects; an unknown item is ignored.
   */
  void rejectCert(PendingCert item) {
    int index = pendingCerts.indexOf(item);
    if (index == -1) {
      return;
    }
    if (item.hasCallback) {
      item.callback.onDecision(false);
    } else {
      SFHelper.getInvalidCertficateCallbackResponse(item.responseIndex).RejectInvalidCert();
      SFHelper.removeInvalidCertficateCallbackResponse(SFHelper.getInvalidCertficateCallbackResponse(
            item.responseIndex));
      pendingCallbacks--;
      for (int i = index; i < pendingCerts.size(); i++) {
        if (!pendingCerts.get(i).hasCallback) {
          pendingCerts.get(i).responseIndex--;
        }
      }
    }
    pendingCerts.remove(item);
  }

  public void setSuppressed(boolean b) {
    suppressed = b;
  }

  /**
   * The timestamp doubles as the lookup id. responseIndex is meaningful only when hasCallback is
   * false, and callback only when it is true.
   */
  static class PendingCert {
    long timestamp;
    String fingerprint;
    String identifier;
    public X509Certificate certificate;
    boolean allowOverride;
    boolean installOnAccept;
    boolean expired;
    boolean revoked = false;
    public int responseIndex;
    public boolean hasCallback;
    DecisionCallback callback;
  }

  /**
   * Receives the decision taken on a certificate.
   * */
  public interface DecisionCallback {
    void onDecision(boolean accept);
  }

  /**
   * It mimics the alert dialog checked setting "ACCEPT_FOR_SESSION", it would auto accept invalid cert
   * @param autoAcceptInvalidCert config to auto accept invalid cert
   */
  @Keep
  public void setAutoAcceptInvalidCert(boolean autoAcceptInvalidCert) {
    this.autoAcceptInvalidCert = autoAcceptInvalidCert;
  }

  public void showQueuedDialogs() {
    Context context = JabberApplication.getApplication();
    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "showCertDialogIfNeed", null);
    if (!impCertIntents.isEmpty()) {
      for (Intent i : impCertIntents) {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "process intent in impCertDialogList", null);
        context.startActivity(i);
      }
      impCertIntents.clear();
    }
    if (!ucCertIntents.isEmpty() && showUcDialogs) {
      for (Intent i : ucCertIntents) {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "process intent in ucCertDialogList", null);
        context.startActivity(i);
      }
      ucCertIntents.clear();
    }
  }

  /**
   * "RejectAndNotify" or FIPS mode forbids override, and "PromptPerSession" disables install on
   * accept. Example: "PromptPerSession" without FIPS gives allowOverride true and installOnAccept
   * false. The answer always goes to decision because noShim is true.
   */
  public void requestDecision(X509Certificate cert, String identifierToDisplay,
                              CertAlertManager.DecisionCallback decision) {
    String defaultPolicy = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
        .getInvalidCertificateBehavior();
    boolean allowOverride = !TextUtils.equals(defaultPolicy, "RejectAndNotify");
    // In FIPS mode an invalid cert can't be accepted
    boolean isFipsMode = FipsUtils.isFipsMode();
    if (isFipsMode) {
      allowOverride = false;
    }
    boolean installOnAccept = !TextUtils.equals(defaultPolicy, "PromptPerSession");
    dealInvalidCert(CertValidation.hashName(cert), identifierToDisplay,
                    null, null, null, cert, null, allowOverride, installOnAccept,
                    null, true, decision);
  }
}
