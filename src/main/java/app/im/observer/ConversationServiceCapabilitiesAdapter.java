/*
 * Overrides the conversation service capability-change callbacks with empty bodies, so subclasses
 * implement only the ones they need. No body calls the parent or does any work.
 */
package app.im.observer;

import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationServiceCapabilitiesObserver;

public class ConversationServiceCapabilitiesAdapter
    extends InstantMessageConversationServiceCapabilitiesObserver {
  @Override
  public void OnPChatAdministrationChanged() {

  }

  @Override
  public void OnPChatCreateChatRoomChanged() {

  }

  @Override
  public void OnPChatSearchChanged() {

  }

  @Override
  public void OnPersistentChatChanged() {

  }

  @Override
  public void OnSendInstantMessageChanged() {

  }

  @Override
  public void OnSendInstantMessageCommandChanged() {

  }

  @Override
  public void OnStartGroupChatChanged() {

  }
}
