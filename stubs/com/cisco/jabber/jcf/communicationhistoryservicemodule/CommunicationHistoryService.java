// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.communicationhistoryservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.global.LongLongVector;
import com.cisco.jabber.jcf.global.LongVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the call and chat events the app adds, newest first, and tells its observers when they change.
 */
public class CommunicationHistoryService {
    private final List<CommunicationHistoryServiceObserver> observers = new ArrayList<>();
    private final List<CommunicationHistoryItem> callEvents = new ArrayList<>();
    private final List<CommunicationHistoryItem> chatEvents = new ArrayList<>();
    private long nextEventId = 1;

    public CommunicationHistoryService() {
    }

    public void addObserver(CommunicationHistoryServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(CommunicationHistoryServiceObserver observer) {
        observers.remove(observer);
    }

    public CommunicationHistoryItemVector getCallEvents() {
        return new CommunicationHistoryItemVector(callEvents);
    }

    public CommunicationHistoryItemVector getChatEvents() {
        return new CommunicationHistoryItemVector(chatEvents);
    }

    /**
     * Records one call. Times are kept as given; the media type follows useVideo.
     */
    public void AddCallHistoryEvent(ContactVector remoteParticipants, long startTime, long stopTime, long duration,
                                    CommunicationHistoryCallType callType, boolean useVideo, String dialedNumber,
                                    String dialedNumberLabel, PhoneNumberType numberType,
                                    CommunicationHistoryCallProtocolType protocolType) {
        CommunicationHistoryItem item = new CommunicationHistoryItem(nextEventId++,
                useVideo ? CommunicationHistoryMediaType.HISTORY_MEDIATYPE_VIDEO
                        : CommunicationHistoryMediaType.HISTORY_MEDIATYPE_VOICE,
                callType, protocolType, null, copy(remoteParticipants), dialedNumber, startTime, duration,
                callType != CommunicationHistoryCallType.HISTORY_CALLTYPE_MISSED);
        callEvents.add(0, item);
        fireCallEvents(Collections.singletonList(item), Collections.<CommunicationHistoryItem>emptyList());
    }

    /**
     * Records a chat with the given contacts at date. A chat with the same first contact replaces the earlier one.
     */
    public void AddRecentChatsEvent(ContactVector contacts, long date) {
        String uri = firstUri(contacts);
        CommunicationHistoryItem replaced = null;
        if (uri != null) {
            for (CommunicationHistoryItem old : chatEvents) {
                if (uri.equals(firstUri(old.getRemoteParticipants()))) {
                    replaced = old;
                    break;
                }
            }
        }
        CommunicationHistoryItem item = new CommunicationHistoryItem(
                replaced != null ? replaced.getEventId() : nextEventId++,
                CommunicationHistoryMediaType.HISTORY_MEDIATYPE_CHAT_SESSION,
                CommunicationHistoryCallType.HISTORY_CALLTYPE_NONE,
                CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P, null, copy(contacts), "", date, 0,
                true);
        if (replaced != null) {
            chatEvents.remove(replaced);
        }
        chatEvents.add(0, item);
        List<CommunicationHistoryItem> one = Collections.singletonList(item);
        List<CommunicationHistoryItem> none = Collections.emptyList();
        fireChatEvents(replaced == null ? one : none, replaced == null ? none : one);
    }

    public void DeleteRecentChatEvents(LongLongVector eventIds) {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < eventIds.size(); i++) {
            ids.add(eventIds.get(i));
        }
        if (removeIds(chatEvents, ids)) {
            fireChatEvents(Collections.<CommunicationHistoryItem>emptyList(),
                    Collections.<CommunicationHistoryItem>emptyList());
        }
    }

    /**
     * Removes the events with these ids, of any kind.
     */
    public void PurgeEvents(LongVector eventIds) {
        Set<Long> ids = toSet(eventIds);
        if (removeIds(callEvents, ids)) {
            fireCallEvents(Collections.<CommunicationHistoryItem>emptyList(),
                    Collections.<CommunicationHistoryItem>emptyList());
        }
        if (removeIds(chatEvents, ids)) {
            fireChatEvents(Collections.<CommunicationHistoryItem>emptyList(),
                    Collections.<CommunicationHistoryItem>emptyList());
        }
    }

    public void MarkEventsRead(LongVector eventIds) {
        Set<Long> ids = toSet(eventIds);
        List<CommunicationHistoryItem> changed = new ArrayList<>();
        for (CommunicationHistoryItem item : callEvents) {
            if (ids.contains(item.getEventId()) && !item.getIsRead()) {
                item.setRead(true);
                changed.add(item);
            }
        }
        if (!changed.isEmpty()) {
            fireCallEvents(Collections.<CommunicationHistoryItem>emptyList(), changed);
        }
    }

    /**
     * Hands every stored event to the observers as added.
     */
    public void RequestEvents() {
        fireCallEvents(callEvents, Collections.<CommunicationHistoryItem>emptyList());
        fireChatEvents(chatEvents, Collections.<CommunicationHistoryItem>emptyList());
    }

    private static Set<Long> toSet(LongVector eventIds) {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < eventIds.size(); i++) {
            ids.add((long) eventIds.get(i));
        }
        return ids;
    }

    private static boolean removeIds(List<CommunicationHistoryItem> items, Set<Long> ids) {
        boolean removed = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (ids.contains(items.get(i).getEventId())) {
                items.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static ContactVector copy(ContactVector contacts) {
        ContactVector result = new ContactVector();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                result.add(contacts.get(i));
            }
        }
        return result;
    }

    private static String firstUri(ContactVector contacts) {
        if (contacts == null || contacts.size() == 0) {
            return null;
        }
        Contact contact = contacts.get(0);
        return contact != null ? contact.getUri() : null;
    }

    private void fireCallEvents(List<CommunicationHistoryItem> added, List<CommunicationHistoryItem> changed) {
        for (CommunicationHistoryServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnCallEventsChanged(new CommunicationHistoryItemVector(added),
                    new CommunicationHistoryItemVector(changed));
        }
    }

    private void fireChatEvents(List<CommunicationHistoryItem> added, List<CommunicationHistoryItem> changed) {
        for (CommunicationHistoryServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnChatEventsChanged(new CommunicationHistoryItemVector(added),
                    new CommunicationHistoryItemVector(changed));
        }
    }
}
