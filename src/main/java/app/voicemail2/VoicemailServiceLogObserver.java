/*
 * Voicemail service observer that only logs: each of its seven callbacks writes its own name to
 * the VVM log module and ignores any arguments.
 */
package app.voicemail2;

import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailComposeVector;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailServiceObserver;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailVector;
import com.cisco.jabber.utils.Logger;

public class VoicemailServiceLogObserver extends VoicemailServiceObserver {

  @Override
  public void OnCapabilityChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnCapabilityChanged", null);
  }

  @Override
  public void OnDeletedVoicemailCountChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnDeletedVoicemailCountChanged", null);
  }

  @Override
  public void OnOutgoingChanged(VoicemailComposeVector voicemailComposeVector,
      VoicemailComposeVector voicemailComposeVector1) {
    // Neither compose vector is inspected, so the log shows that outgoing messages changed but not
    // which ones.
    Logger.log(Logger.LoggerModule.VVM, this, "OnOutgoingChanged", null);
  }

  @Override
  public void OnRegisterResultChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnRegisterResultChanged", null);
  }

  @Override
  public void OnTotalVoicemailCountChanged() {
    Logger.log(Logger.LoggerModule.VVM, this, "OnTotalVoicemailCountChanged", null);
  }

  @Override
  public void OnUnreadVoicemailCountChanged() {
    // The unread count isn't read here, so no badge is updated by this callback.
    Logger.log(Logger.LoggerModule.VVM, this, "OnUnreadVoicemailCountChanged", null);
  }

  @Override
  public void OnVoicemailsChanged(VoicemailVector voicemailVector, VoicemailVector voicemailVector1) {
    // Both voicemail vectors are ignored, and only the event name is logged.
    Logger.log(Logger.LoggerModule.VVM, this, "OnVoicemailsChanged", null);
  }
}
