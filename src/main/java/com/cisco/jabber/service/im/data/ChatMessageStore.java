/*
 * Keeps the chat list for one instant-message conversation: an ordered list of displayable
 * messages plus a separate list of pending invites. The constructor converts the conversation's
 * existing messages and invites through MessageFactory, and afterwards addNewMessages,
 * removeMessages and updateMessages apply incoming changes. New batches are placed by timestamp
 * when ChatUtils.isAllMessagesShown() is true and appended otherwise. Each change recomputes
 * bubble grouping between neighbours and reports insertions, removals, moves and changes by index
 * to a MessageListener, while invite changes go to an InviteListener. createChatMsg and isFiltered
 * decide which conversation messages appear, and a single new-message marker can be placed into
 * the same list.
 */
package com.cisco.jabber.service.im.data;

import android.text.TextUtils;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.conversationservicemodule.ConferenceEscalationInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInvite;
import com.cisco.jabber.jcf.impresenceservicesmodule.GroupChatInviteVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMCommandMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.InformationMessageType;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessage;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.ChatMsgChangedEvent;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import app.conference.ConversationWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Deprecated
public final class ChatMessageStore {
    /**
     * Kept in ascending timestamp order when entries are placed with findInsertIndex; it also
     * holds the new-message marker while one is inserted.
     */
    private final LinkedList<IChatMsg> messages = new LinkedList();
    /**
     * Invite entries are kept apart from messages, and the indices in InviteListener events refer
     * to this list.
     */
    private final LinkedList<IChatMsg> invites = new LinkedList();
    private static final String informationMessageName = InformationMessage.class.getSimpleName();
    private static final String advancedFileMessageName = AdvancedFileMessage.class.getSimpleName();
    private static final String participantEventMessageName = ParticipantEventMessage.class.getSimpleName();
    private static final String imCommandMessageName = IMCommandMessage.class.getSimpleName();
    private static final String instantMessageName = InstantMessage.class.getSimpleName();
    /**
     * Starts one full logging interval below zero, so the first IMServerLoggingEnabled notice with
     * a timestamp of 0 or more is never a duplicate: 0 - (-3600000000) is 3600000000, which is not
     * below the limit.
     */
    private long lastLoggingTime = -3600000000L;
    private InstantMessageConversation conversation;
    /**
     * One marker instance is reused, and insertNewMessageMarker and removeNewMessageMarker find it
     * in messages by equality.
     */
    private NewMessageMarker newMessageMarker = new NewMessageMarker();
    private MessageListener messageListener;
    private InviteListener inviteListener;
    private ConferenceEscalationInvite escalationInvite;

    /**
     * A null conversation leaves both lists empty. The escalation invite is looked up first so it
     * can be added after the group invites. No listener can be set yet, so the initial content
     * produces no events.
     */
    public ChatMessageStore(InstantMessageConversation conversation) {
        this.conversation = conversation;
        if (this.conversation != null) {
            this.escalationInvite = this.findEscalationInvite();
            this.initialize(this.conversation, this.conversation.getConversationMessages(), this.getGroupInvites(), this.escalationInvite);
        }

    }

    // Marks a text message as a continuation of the previous one when it has the same sender
    // and follows within the grouping interval; returns whether that state changed.
    private boolean updateBubbleGrouping(IChatMsg current, IChatMsg previous) {
        boolean changed = false;
        InstantTextMsg currentMsg;
        InstantTextMsg previousMsg;
        if (current instanceof InstantTextMsg && previous instanceof InstantTextMsg) {
            boolean hidden = (currentMsg = (InstantTextMsg)current).isHidden();
            previousMsg = (InstantTextMsg)previous;
            // Example: two messages from the same sender URI at 1000000 and 50000000 differ by
            // 49000000, which is within 60000000, so the later one is hidden. A different sender
            // or a larger gap leaves it visible. Note that the current message's getTimestamp is
            // compared with the previous message's UTC timestamp.
            currentMsg.setHidden(TextUtils.equals(currentMsg.getSenderUri(), previousMsg.getSenderUri()) && currentMsg.getTimestamp() - previousMsg.getUtcTimestamp() <= 60000000L);
            changed = hidden != currentMsg.isHidden();
        } else if (current instanceof InstantTextMsg && (currentMsg = (InstantTextMsg)current).isHidden()) {
            currentMsg.setHidden(false);
            changed = true;
        }

        return changed;
    }

    public void setMessageListener(MessageListener listner) {
        this.messageListener = listner;
    }

    /**
     * Tells whether the entry at index could take timestamp time without breaking order: the entry
     * before must not be later, and the entry after must not be earlier. The entry at index itself
     * is ignored. Example with [10, 20, 30] at index 1: time 25 fits, time 35 fails because 30 <
     * 35, and time 5 fails because 10 > 5.
     */
    private boolean canInsertAt(int index, long time) {
        boolean result = false;
        if (index >= 1) {
            IChatMsg prev = this.messages.get(index - 1);
            if (prev.getUtcTimestamp() > time) {
                return false;
            }
        }

        // At the last position there is no next entry, so any time not earlier than the
        // predecessor is accepted.
        if (index <= this.messages.size() - 2) {
            IChatMsg next = this.messages.get(index + 1);
            if (next.getUtcTimestamp() >= time) {
                result = true;
            }

            return result;
        } else {
            return true;
        }
    }

    /**
     * Persistent invites yield null and are left out of the invite list.
     */
    private IChatMsg createInviteMessage(GroupChatInvite invite) {
        return !invite.getIsPersistent() ? new GroupInviteMessage(invite) : null;
    }

    /**
     * Builds invite entries in input order, grouping each one against the entry built just before
     * it.
     */
    private List<IChatMsg> createInviteMessages(List<GroupChatInvite> messages) {
        ArrayList<IChatMsg> allMsgs = new ArrayList(messages.size());

        for (GroupChatInvite m : messages) {
            IChatMsg msg = this.createInviteMessage(m);
            if (msg != null) {
                IChatMsg prev = allMsgs.size() > 0 ? allMsgs.get(allMsgs.size() - 1) : null;
                this.updateBubbleGrouping(msg, prev);
                allMsgs.add(msg);
            }
        }

        return allMsgs;
    }

    /**
     * Converts the messages in vector order and drops those that createChatMsg rejects, so
     * grouping is computed against the previous kept message, not the previous raw one.
     */
    private List<IChatMsg> createMessages(ConversationMessageVector messages) {
        int size = (int)messages.size();
        ArrayList<IChatMsg> allMsgs = new ArrayList(size);

        for(int i = 0; i < size; ++i) {
            ConversationMessage m = messages.get(i);
            IChatMsg msg = this.createChatMsg(m);
            if (msg != null) {
                IChatMsg prev = allMsgs.size() > 0 ? allMsgs.get(allMsgs.size() - 1) : null;
                this.updateBubbleGrouping(msg, prev);
                allMsgs.add(msg);
            }
        }

        return allMsgs;
    }

    /**
     * Returns null for null input, NoMoreMessages information messages, repeated server-logging
     * notices, self-leave participant events unless all messages are shown, command messages, and
     * any type other than file and instant messages. Calling it on an IMServerLoggingEnabled
     * message also updates lastLoggingTime.
     */
    public IChatMsg createChatMsg(ConversationMessage message) {
        if (message == null) {
            return null;
        } else {
            String name = message.getInterfaceName();
            if (name.equals(informationMessageName)) {
                InformationMsg result = (InformationMsg)MessageFactory.createChatMsgForConversation(message, this.conversation);
                if (result.getInfoType() != InformationMessageType.NoMoreMessages && !this.isDuplicateLoggingEvent(result)) {
                    return result;
                }
            } else {
                if (name.equals(participantEventMessageName)) {
                    ParticipantEventChatMsg result = (ParticipantEventChatMsg)MessageFactory.createChatMsg(message);
                    if (ChatUtils.isAllMessagesShown() || !result.isSelfLeft()) {
                        return result;
                    }
                } else {
                    if (name.equals(imCommandMessageName)) {
                        Logger.info(Logger.LoggerModule.CONVERSATION, this, "createConversationMessage", "ignore cmd message for common head");
                        return null;
                    }

                    if (!name.equals(advancedFileMessageName) && !name.equals(instantMessageName)) {
                        Logger.debug(Logger.LoggerModule.CONVERSATION, this, "createChatMsg", "ignore message, conversation = " + this.conversation.getTitle() + " message =" + message.getInterfaceName());
                        return null;
                    }

                    return MessageFactory.createChatMsgForConversation(message, this.conversation);
                }
            }

            return null;
        }
    }

    /**
     * fromRemote carries the isAfterLast result that addNewMessages computes before inserting.
     */
    private void notifyMessagesInserted(int index, int count, boolean fromRemote) {
        if (this.messageListener != null) {
            this.messageListener.onMessageChanged(ChatMsgChangedEvent.inserted(index, count, fromRemote));
        }

    }

    private void notifyInviteAdded() {
        if (this.inviteListener != null) {
            // The new invite is reported at the last index because add appends it.
            this.inviteListener.onChanged(ChatMsgChangedEvent.inserted(this.invites.size() - 1, 1, true));
        }

    }

    private void notifyInviteRemoved(int changedIndex) {
        if (this.inviteListener != null) {
            this.inviteListener.onChanged(ChatMsgChangedEvent.removed(changedIndex));
        }

    }

    private void notifyMessageMoved(int fromIndex, int toIndex) {
        if (this.messageListener != null) {
            this.messageListener.onMessageChanged(ChatMsgChangedEvent.moved(fromIndex, toIndex));
        }

    }

    private void notifyMessageRemoved(int changedIndex) {
        if (this.messageListener != null) {
            this.messageListener.onMessageChanged(ChatMsgChangedEvent.removed(changedIndex));
        }

    }

    private void notifyMessageChanged(int changedIndex) {
        if (this.messageListener != null) {
            this.messageListener.onMessageChanged(ChatMsgChangedEvent.changed(changedIndex));
        }

    }

    // Returns true for messages that are not shown in the list and so must not be removed or updated.
    public boolean isFiltered(ConversationMessage message) {
        // Follows the rules of createChatMsg, except that command messages are filtered only for
        // the meeting-invitation and escalate-to-video-bridge codes. Other command codes return
        // false here, and the later id search then finds no entry. A non-duplicate logging notice
        // checked here also moves lastLoggingTime.
        String name = message.getInterfaceName();
        IChatMsg imCmdMsg;
        if (name.equals(informationMessageName)) {
            InformationMsg result = (InformationMsg)MessageFactory.createChatMsg(message);
            return result.getInfoType() == InformationMessageType.NoMoreMessages || this.isDuplicateLoggingEvent(result);
        } else if (name.equals(participantEventMessageName)) {
            imCmdMsg = MessageFactory.createChatMsg(message);
            ParticipantEventChatMsg result = (ParticipantEventChatMsg)imCmdMsg;
            return !ChatUtils.isAllMessagesShown() && result.isSelfLeft();
        } else if (!name.equals(imCommandMessageName)) {
            return false;
        } else {
            imCmdMsg = MessageFactory.createChatMsg(message);
            // The factory result for a command message is cast to MeetingInviteChatMsg, so it has
            // to be of that type.
            InstantMessageCommandCode cmd = ((MeetingInviteChatMsg) imCmdMsg).getCommandCode();
            return cmd == InstantMessageCommandCode.IMCMD_CMR_MEETING_INVITATION || cmd == InstantMessageCommandCode.IMCMD_ESCALATE_TO_VIDEO_BRIDGE;
        }
    }

    public void addNewMessages(ConversationMessageVector newMessages) {
        if (newMessages != null && !newMessages.isEmpty()) {
            List<IChatMsg> allMsgs = this.createMessages(newMessages);
            int size = allMsgs.size();
            if (size > 0) {
                // Computed before insertion: true only when the newest new message is later than
                // the current last entry, and false for an empty store.
                boolean isLast = this.isAfterLast(allMsgs.get(size - 1));
                int pos;
                // With all messages shown, the batch is placed by the timestamp of its first
                // message; otherwise it is appended. The batch goes in as one block and is not
                // interleaved with existing entries.
                if (ChatUtils.isAllMessagesShown()) {
                    pos = this.findInsertIndex(allMsgs.get(0).getUtcTimestamp());
                } else {
                    pos = this.messages.size();
                }

                // The first new message is grouped against its new predecessor before insertion,
                // so the insert event already carries the right state.
                if (pos > 0) {
                    IChatMsg prev = this.messages.get(pos - 1);
                    this.updateBubbleGrouping(allMsgs.get(0), prev);
                }

                this.messages.addAll(pos, allMsgs);
                this.notifyMessagesInserted(pos, size, isLast);
                // The entry after the block may gain or lose grouping against the last new
                // message, so it gets its own change event. Example: existing [10, 20, 30] and new
                // [15, 16] with all shown give pos 1 and the list [10, 15, 16, 20, 30], and the
                // entry at index 3 (20) is regrouped against 16.
                if (allMsgs.size() + pos < this.messages.size()) {
                    boolean changed = this.updateBubbleGrouping(this.messages.get(pos + allMsgs.size()), allMsgs.get(allMsgs.size() - 1));
                    if (changed) {
                        this.notifyMessageChanged(pos + allMsgs.size());
                    }
                }
            }
        }

    }

    public void removeMessages(ConversationMessageVector newMessages) {
        if (newMessages != null && !newMessages.isEmpty()) {
            for(int i = 0; i < newMessages.size(); ++i) {
                ConversationMessage m = newMessages.get(i);
                // Filtered messages are skipped instead of being searched for.
                if (!this.isFiltered(m)) {
                    this.removeMessage(m);
                }
            }
        }

    }

    private void removeMessage(ConversationMessage message) {
        String id = message.getId();

        // Searches from the newest end and removes at most one entry with the id.
        for(int i = this.messages.size() - 1; i >= 0; --i) {
            if (this.messages.get(i).getId().equals(id)) {
                this.messages.remove(i);
                this.notifyMessageRemoved(i);
                // After removal, the next entry has shifted into index i and is regrouped against
                // its new predecessor. Nothing is regrouped when the removed entry was first or
                // last.
                if (i > 0 && i < this.messages.size()) {
                    boolean changed = this.updateBubbleGrouping(this.messages.get(i), this.messages.get(i - 1));
                    if (changed) {
                        this.notifyMessageChanged(i);
                    }
                }
                break;
            }
        }

    }

    public void updateMessages(ConversationMessageVector updatedMessages) {
        if (updatedMessages != null && !updatedMessages.isEmpty()) {
            for(int i = 0; i < updatedMessages.size(); ++i) {
                ConversationMessage m = updatedMessages.get(i);
                if (!this.isFiltered(m)) {
                    this.updateMessage(m);
                }
            }
        }

    }

    private void updateMessage(ConversationMessage message) {
        String id = message.getId();

        // Like removeMessage, this scans from the end and handles at most one entry with the id.
        for(int i = this.messages.size() - 1; i >= 0; --i) {
            IChatMsg m = this.messages.get(i);
            if (m.getId().equals(id)) {
                // With an unchanged timestamp the content is refreshed in place; entries that are
                // not BaseConversationChatMsg are left untouched and produce no event.
                if (m.getUtcTimestamp() == message.getUtcTimeStamp()) {
                    if (m instanceof BaseConversationChatMsg) {
                        BaseConversationChatMsg cm = (BaseConversationChatMsg)m;
                        cm.updateFrom(MessageFactory.createChatMsg(message));
                        this.notifyMessageChanged(i);
                    }
                } else {
                    // A new timestamp that still fits between the neighbours keeps the position,
                    // so only the content and the grouping with the predecessor are refreshed.
                    if (this.canInsertAt(i, message.getUtcTimeStamp())) {
                        BaseConversationChatMsg cm = (BaseConversationChatMsg)m;
                        cm.updateFrom(MessageFactory.createChatMsg(message));
                        if (i >= 1) {
                            this.updateBubbleGrouping(m, this.messages.get(i - 1));
                        }

                        this.notifyMessageChanged(i);
                    } else {
                        // The new timestamp breaks the ordering, so move the message to its new place.
                        this.messages.remove(i);
                        BaseConversationChatMsg cm = (BaseConversationChatMsg)m;
                        cm.updateFrom(MessageFactory.createChatMsg(message));
                        // findInsertIndex runs after the removal, so the entry is not compared
                        // with itself, and it uses the updated timestamp.
                        int newIndex = this.findInsertIndex(m.getUtcTimestamp());
                        this.messages.add(newIndex, m);
                        this.notifyMessageMoved(i, newIndex);
                        boolean expandBubble;
                        // The entry that slid into the vacated index is regrouped against its new
                        // predecessor.
                        if (i > 0 && i < this.messages.size()) {
                            expandBubble = this.updateBubbleGrouping(this.messages.get(i), this.messages.get(i - 1));
                            if (expandBubble) {
                                this.notifyMessageChanged(i);
                            }
                        }

                        if (newIndex > 0) {
                            expandBubble = this.updateBubbleGrouping(m, this.messages.get(newIndex - 1));
                            if (expandBubble) {
                                this.notifyMessageChanged(newIndex - 1);
                            }
                        }

                        this.notifyMessageChanged(newIndex);
                        // The entry after the new position is regrouped against the moved message.
                        if (newIndex + 1 < this.messages.size()) {
                            expandBubble = this.updateBubbleGrouping(this.messages.get(newIndex + 1), m);
                            if (expandBubble) {
                                this.notifyMessageChanged(newIndex + 1);
                            }
                        }
                    }
                }
                break;
            }
        }

    }

    public boolean insertNewMessageMarker(long timestamp) {
        // The marker is placed only for a positive timestamp strictly before the last entry;
        // otherwise nothing changes and false is returned. The insertion sends no listener event.
        if (this.messages.size() != 0 && timestamp > 0L && timestamp < this.messages.getLast().getUtcTimestamp()) {
            this.newMessageMarker.setTimestamp(timestamp);
            int index = this.findInsertIndex(timestamp);
            int i;
            if (index > 0 && index < this.messages.size()) {
                // Inside the list, the marker moves forward to the first text or file message at
                // or after the index, so it sits directly above a real message; if none is found
                // the index stays. Example: [info 10, text 20, text 30] with timestamp 15 gives
                // index 1, the text at 20 qualifies, and the list becomes [info 10, marker, text
                // 20, text 30].
                for(i = index; i < this.messages.size(); ++i) {
                    if (this.messages.get(i) instanceof InstantTextMsg || this.messages.get(i) instanceof AdvancedFileMsg) {
                        index = i;
                        break;
                    }
                }

                // The marker is not a text message, so this makes the following message visible as
                // the start of a new bubble.
                this.updateBubbleGrouping(this.messages.get(index), this.newMessageMarker);
            }

            this.messages.add(index, this.newMessageMarker);
            return true;
        } else {
            return false;
        }
    }

    public void removeNewMessageMarker() {
        // Returns quietly when no marker is present; like insertion, removal sends no listener
        // event.
        int index = this.messages.indexOf(this.newMessageMarker);
        if (index < 0) {
            return;
        }

        this.messages.remove(index);
        if (index > 0 && index < this.messages.size()) {
            // The message that followed the marker is regrouped with the entry now before it,
            // which may hide it again.
            this.updateBubbleGrouping(this.messages.get(index), this.messages.get(index - 1));
        }
    }

    /**
     * Reuses the invite entry that InstantMessageManager already holds for this conversation id,
     * so repeated calls for one id use the same object; a new entry is created and registered only
     * when none exists. An entry that is already in invites, compared with equals, is not added
     * twice.
     */
    private boolean addEscalationInvite(ConferenceEscalationInvite escalationInvite, long conversationId) {
        if (escalationInvite == null) {
            return false;
        } else {
            InstantMessageManager imm = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
            ConferenceInviteMessage inviteMessage = imm.getConferenceInviteMessage(conversationId);
            if (inviteMessage == null) {
                inviteMessage = new ConferenceInviteMessage(conversationId, escalationInvite);
            }

            if (this.invites.contains(inviteMessage)) {
                return false;
            } else {
                boolean addSuccessful = this.invites.add(inviteMessage);
                this.notifyInviteAdded();
                if (addSuccessful) {
                    imm.addConferenceInviteMessage(conversationId, inviteMessage);
                }

                return addSuccessful;
            }
        }
    }

    public void addInvite(GroupChatInvite newInvite) {
        // Persistent invites are ignored, matching createInviteMessage.
        if (!newInvite.getIsPersistent()) {
            boolean addSuccessful = this.invites.add(new GroupInviteMessage(newInvite));
            if (addSuccessful) {
                this.notifyInviteAdded();
            }
        }

    }

    public void removeInvite(GroupChatInvite invite) {
        // The stored entry is found by equals against a new wrapper of the invite.
        int location = this.invites.indexOf(new GroupInviteMessage(invite));
        if (location >= 0) {
            this.invites.remove(location);
            this.notifyInviteRemoved(location);
        }

    }

    /**
     * Returns the index of the first entry whose timestamp is strictly greater than time, so
     * entries with an equal timestamp stay ahead of the new one. An empty list gives 0, and a time
     * at or after the last entry gives the size. Example: [10, 20, 20, 30] with time 20 gives 3.
     */
    private int findInsertIndex(long time) {
        int result = 0;
        if (this.messages.size() == 0) {
            result = 0;
        } else if (this.messages.getLast().getUtcTimestamp() < time) {
            result = this.messages.size();
        } else {
            int i = 0;

            for(int n = this.messages.size(); i < n; ++i) {
                if (time < this.messages.get(i).getUtcTimestamp()) {
                    result = i;
                    break;
                }

                result = this.messages.size();
            }
        }

        return result;
    }

    private ConferenceEscalationInvite findEscalationInvite() {
        // Returns null when the conversation service has no wrapper for this conversation id.
        ConversationWrapper wrapper = JcfServiceManager.getInstance().getConversationServiceManager().getConversationWrapper(this.conversation.getConversationId());
        return wrapper != null ? wrapper.getEscalationInvite() : null;
    }

    private List<GroupChatInvite> getGroupInvites() {
        InstantMessageManager imm = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
        LinkedList<GroupChatInvite> result = new LinkedList();
        // Only one-to-one chats collect invites; for other types the list stays empty.
        if (this.conversation.getConversationType() == IMConversationType.P2P_CHAT) {
            String remoteContact = "";
            InstantMessageParticipantVector remoteParticipants = this.conversation.getRemoteParticipants();
            if (remoteParticipants != null && remoteParticipants.size() > 0L) {
                // Only the first remote participant's contact URI is used; without a URI no
                // invites are returned.
                InstantMessageParticipant participant = remoteParticipants.get(0);
                if (participant != null) {
                    Contact contact = participant.getContact();
                    if (contact != null) {
                        remoteContact = contact.getUri();
                    }
                }
            }

            if (TextUtils.isEmpty(remoteContact)) {
                return result;
            }

            GroupChatInviteVector invites = imm.getGroupChatInvites();
            for(int i = 0; invites != null && i < invites.size(); ++i) {
                GroupChatInvite invite = invites.get(i);
                Contact inviter = invites.get(i).getInviter();
                // Keeps invites whose inviter URI exactly equals the remote contact's URI; invites
                // without an inviter are skipped.
                if (inviter != null && inviter.getUri().equals(remoteContact)) {
                    result.add(invite);
                }
            }
        }

        return result;
    }

    private boolean isDuplicateLoggingEvent(InformationMsg result) {
        if (result.getInfoType() == InformationMessageType.IMServerLoggingEnabled) {
            // Duplicates are judged by message timestamps, not the current clock. A logging notice
            // within 3600000000 of the last accepted one is dropped, and only accepted notices
            // move lastLoggingTime forward.
            long now = result.getUtcTimestamp();
            if (now - this.lastLoggingTime < 3600000000L) {
                return true;
            }

            this.lastLoggingTime = now;
        }

        return false;
    }

    private boolean isAfterLast(IChatMsg msg) {
        return msg != null && !this.messages.isEmpty() && msg.getUtcTimestamp() > this.messages.getLast().getUtcTimestamp();
    }

    public List<IChatMsg> getMessages() {
        // Returns the live internal list, so listener indices refer to it directly and outside
        // changes alter the store.
        return this.messages;
    }

    public NewMessageMarker getNewMessageMarker() {
        return this.newMessageMarker;
    }

    private void initialize(InstantMessageConversation conversation, ConversationMessageVector messages, List<GroupChatInvite> groupChatInviteList, ConferenceEscalationInvite escalationInvite) {
        // The initial content is loaded without events, and the escalation invite goes after the
        // group invites.
        this.messages.addAll(this.createMessages(messages));
        this.invites.addAll(this.createInviteMessages(groupChatInviteList));
        this.addEscalationInvite(escalationInvite, conversation.getConversationId());
    }

    public void loadHistory() {
        // Only checks the capability to load older messages and logs it; no state changes here.
        if (this.conversation != null && this.conversation.getCapabilities().getLoadOlderMessages()) {
            Logger.verbose(Logger.LoggerModule.IM, this, "start loading History Msgs", null);
        }

    }

    public interface InviteListener {
        void onChanged(ChatMsgChangedEvent event);
    }

    public interface MessageListener {
        void onMessageChanged(ChatMsgChangedEvent event);
    }
}
