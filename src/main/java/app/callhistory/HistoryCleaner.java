package app.callhistory;

import android.text.TextUtils;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItemVector;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryService;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.LongLongVector;
import com.cisco.jabber.jcf.global.LongVector;

import app.conversation.ConversationInfo;

/**
 * Deletes chat events and purges call events through the history service.
 */
public class HistoryCleaner {

    private final CommunicationHistoryService historyService;

    public HistoryCleaner(CommunicationHistoryService historyService) {
        this.historyService = historyService;
    }

    public void deleteAllChatEvents() {
        CommunicationHistoryItemVector result = historyService.getChatEvents();
        // A null or empty result sends no delete request; null items are skipped.
        if (result != null && result.size() > 0) {
            LongLongVector eventIds = new LongLongVector();
            for (int i = 0; i < result.size(); ++i) {
                if (result.get(i) != null) {
                    eventIds.add(result.get(i).getEventId());
                }
            }
            historyService.DeleteRecentChatEvents(eventIds);
        }
    }

    /**
     * Will remove the first match of a chat with remote party uri == to that contact
     */
    public void deleteChatEventsFor(ConversationInfo conversationInfo) {
        // Without a contact nothing is deleted; only the first remote participant of each event is
        // compared.
        Contact p = conversationInfo.getContact();
        if (p == null) {
            return;
        }
        CommunicationHistoryItemVector result = historyService.getChatEvents();
        if (result == null) {
            return;
        }
        for (int i = 0; i < result.size(); ++i) {
            CommunicationHistoryItem item = result.get(i);
            if (item != null) {
                ContactVector remoteParticipants = item.getRemoteParticipants();
                if (remoteParticipants != null && remoteParticipants.size() > 0) {
                    final Contact remoteParticipant = remoteParticipants.get(0);
                    // TextUtils.equals also matches when both URIs are null.
                    if (remoteParticipant != null && TextUtils.equals(p.getUri(), remoteParticipant.getUri())) {
                        LongLongVector eventIds = new LongLongVector(1);
                        eventIds.add(item.getEventId());
                        historyService.DeleteRecentChatEvents(eventIds);
                        // Stops after the first deletion, so later events with the same URI stay.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Will purge all call events
     */
    public void purgeCallEvents() {
        LongVector eventIds = new LongVector();
        CommunicationHistoryItemVector result = historyService.getCallEvents();
        // Only a null result skips the purge; an empty result still calls purgeEvents with an
        // empty vector.
        if (result != null) {
            for (int i = 0; i < result.size(); ++i) {
                if (result.get(i) != null) {
                    eventIds.add(result.get(i).getEventId());
                }
            }
            purgeEvents(eventIds);
        }
    }


    /**
     * Have an array of event ids passed. Will purge them, irrespectively from their types
     */
    public void purgeEvents(LongVector eventIds) {
        historyService.PurgeEvents(eventIds);
    }
}
