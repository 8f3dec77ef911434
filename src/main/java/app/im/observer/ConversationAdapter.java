/*
 * Gives conversation observers an empty version of every callback, so a subclass overrides only
 * the events it handles. It also keeps the conversation it is attached to and, for a P2P chat, a
 * vector holding that chat's contact. attachConversation stores the conversation and refreshes
 * contacts but leaves registration with the conversation to the caller. detachConversation both
 * unregisters and forgets it, so the expected order is attach, then the caller's addObserver, then
 * detach.
 */
package app.im.observer;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationObserver;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.service.im.ImConversationUtils;
import com.cisco.jabber.utils.ChatUtils;

/**
 * No-op base for conversation callbacks. It also holds the attached conversation and the contacts
 * that subclasses read.
 */
public class ConversationAdapter extends InstantMessageConversationObserver {

  /**
   * Null until attachConversation meets a P2P chat with a contact; after that this class only
   * replaces it and never clears it, so a later non-P2P conversation keeps the earlier contact.
   */
  protected ContactVector contacts;

  /**
   * Set by attachConversation and cleared by detachConversation; getConversationUri reads it, and
   * subclasses may too.
   */
  protected InstantMessageConversation conversation;


  /**
   * Every override from here to OnUtcTimeStampChanged has an empty body, so an event a subclass
   * does not override is ignored.
   */
  @Override
  public void OnAllParticipantsChanged(InstantMessageParticipantVector allParticipantsAdded,
      InstantMessageParticipantVector allParticipantsRemoved) {

  }

  @Override
  public void OnCapabilitiesChanged() {

  }

  @Override
  public void OnConversationIdChanged() {

  }

  @Override
  public void OnConversationMessagesChanged(ConversationMessageVector newMessagesVector,
      ConversationMessageVector updatedMessagesVector,
      ConversationMessageVector deletedMessagesVector) {

  }

  @Override
  public void OnConversationTypeChanged() {

  }

  @Override
  public void OnCumulativeRemoteParticipantJoinedCountChanged() {

  }

  @Override
  public void OnEncryptionTypeChanged() {

  }

  @Override
  public void OnGuidChanged() {

  }

  @Override
  public void OnHasExternalParticipantChanged() {

  }

  @Override
  public void OnInfoChanged() {

  }

  @Override
  public void OnInvitedParticipantsChanged(InstantMessageParticipantVector invitedToBeAdded,
      InstantMessageParticipantVector invitedToBeRemoved) {

  }

  @Override
  public void OnIsAnnouncementModeChanged() {

  }

  @Override
  public void OnIsModeratedChanged() {

  }

  @Override
  public void OnIsVisibleChanged() {

  }

  @Override
  public void OnIsWebExAudioConferenceChanged() {

  }

  @Override
  public void OnIsXMPPFederationChanged() {

  }

  @Override
  public void OnLocalIsTypingChanged() {

  }

  @Override
  public void OnLocalParticipantChanged() {

  }

  @Override
  public void OnLocalTimeStampChanged() {

  }

  @Override
  public void OnNonImParticipantsChanged(InstantMessageParticipantVector nonImParticipantsAdded,
      InstantMessageParticipantVector nonImParticipantsRemoved) {

  }

  @Override
  public void OnNumberOfUnreadMessagesChanged() {

  }

  @Override
  public void OnReadChanged() {

  }

  @Override
  public void OnReadersChanged(InstantMessageParticipantVector newReaders,
      InstantMessageParticipantVector removedReaders,
      InstantMessageParticipantVector updatedParticipant) {

  }

  @Override
  public void OnRemoteIsTypingChanged() {

  }

  @Override
  public void OnRemoteParticipantsChanged(InstantMessageParticipantVector remoteParticipantsAdded,
      InstantMessageParticipantVector remoteParticipantsRemoved) {

  }

  @Override
  public void OnTitleChanged() {

  }

  @Override
  public void OnTypingParticipantChanged() {

  }

  @Override
  public void OnUriChanged() {

  }

  @Override
  public void OnUtcTimeStampChanged() {

  }


  /**
   * Unregisters this observer from the current conversation and clears it. A second call finds
   * null and does nothing.
   */
  public void detachConversation() {
    if (this.conversation != null) {
      this.conversation.removeObserver(this);
    }
    this.conversation = null;
  }

  public String getConversationUri() {
    // Returns "" when no conversation is attached, never null.
    return this.conversation == null ? "" : this.conversation.getUri();
  }

  /**
   * Does not call addObserver; the caller registers this observer. contacts is only changed for
   * P2P chats.
   */
  public void attachConversation(InstantMessageConversation conversation) {
    // Overwrites any earlier conversation without calling removeObserver on it, so an earlier
    // registration stays in place unless detachConversation ran first.
    this.conversation = conversation;
    // Must come after the assignment, because the P2P check and the contact lookup both read
    // this.conversation.
    addLocalContactIfNeeded();
  }

  /**
   * In a P2P chat with a local contact, this replaces contacts with a new vector holding just that
   * contact. Otherwise contacts keeps its old value, which may be null.
   */
  private void addLocalContactIfNeeded() {
    // local may be null in p2p chat.
    if (ImConversationUtils.isP2PChat(this.conversation)) {
      Contact localParticipant = ChatUtils.getConversationContact(this.conversation);
      if (localParticipant != null) {
        // A fresh vector on each match, so a vector a subclass took from contacts earlier is left
        // unchanged.
        this.contacts = new ContactVector();
        this.contacts.add(localParticipant);
      }
    }
  }
}
