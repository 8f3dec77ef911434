/*
 * Gives an empty body to each capability-change callback it overrides from the conversation
 * capabilities observer. A subclass can then override only the callbacks it cares about. None of
 * these bodies calls the parent.
 */
package app.im.observer;

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationCapabilitiesObserver;

public class ConversationCapabilitiesAdapter
    extends InstantMessageConversationCapabilitiesObserver {
  @Override
  public void OnAddParticipantsChanged() {

  }

  @Override
  public void OnBanParticipantsChanged() {

  }

  @Override
  public void OnFileTransferChanged() {

  }

  @Override
  public void OnGuidChanged() {

  }

  @Override
  public void OnKickParticipantsChanged() {

  }

  @Override
  public void OnLoadNewerMessagesChanged() {

  }

  @Override
  public void OnLoadOlderMessagesChanged() {

  }

  @Override
  public void OnMuteParticipantsChanged() {

  }

  @Override
  public void OnParticipantMediaSessionChanged() {

  }

  @Override
  public void OnScreenCaptureChanged() {

  }
}
