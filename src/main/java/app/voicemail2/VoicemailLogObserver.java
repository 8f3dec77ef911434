/*
 * Voicemail observer that only logs: each of its sixteen change callbacks writes its own name to
 * the VVM log module and changes no state.
 */
package app.voicemail2;

import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailObserver;
import com.cisco.jabber.utils.Logger;

/**
 * The callbacks carry no arguments, so the log records that a property changed but not its new
 * value.
 */
public class VoicemailLogObserver extends VoicemailObserver {

  @Override
  public void OnAudioAttachmentsCountChanged() {
    // Passes null where other Logger.log calls pass a format string, so only the module, the
    // observer and the event name are recorded.
    Logger.log(Logger.LoggerModule.VVM, this, "OnAudioAttachmentsCountChanged", null);
  }

  @Override
  public void OnCallerNameChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnCallerNameChanged", null);
  }

  @Override
  public void OnCallerNumberChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnCallerNumberChanged", null);
  }

  @Override
  public void OnDateChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnDateChanged", null);
  }

  @Override
  public void OnDeletedChanged() {
    // A deletion change is logged like any other property, and no list or count is updated here.
    Logger.log(Logger.LoggerModule.VVM, this, "OnDeletedChanged", null);
  }

  @Override
  public void OnDurationChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnDurationChanged", null);
  }

  @Override
  public void OnExclusiveChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnExclusiveChanged", null);
  }

  @Override
  public void OnGuidChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnGuidChanged", null);
  }

  @Override
  public void OnInfoChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnInfoChanged", null);
  }

  @Override
  public void OnIsFromAddressUnitySystemIDChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnIsFromAddressUnitySystemIDChanged", null);
  }

  @Override
  public void OnReadChanged() {
    // Read-state changes are only logged as well; this class doesn't touch unread counts.
    Logger.log(Logger.LoggerModule.VVM, this, "OnReadChanged", null);
  }

  @Override
  public void OnSecureChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnSecureChanged", null);
  }

  @Override
  public void OnSubjectChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnSubjectChanged", null);
  }

  @Override
  public void OnUniqueIdentifierChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnUniqueIdentifierChanged", null);
  }

  @Override
  public void OnUniqueStorageIdentifierChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnUniqueStorageIdentifierChanged", null);
  }

  @Override
  public void OnUrgentChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnUrgentChanged", null);
  }
}
