package app.callhistory;

import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_CUCM;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_EN_PASSIVE;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_MISSED;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_NONE;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_PLACED;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_RECEIVED;

import android.text.TextUtils;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryService;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.telephonyservicemodule.CallType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

/**
 * Turns one telephony conversation into a single call history event and hands it to the history
 * service.
 */
public class CallHistoryLogger {

    private final CommunicationHistoryService historyService;

    CallHistoryLogger(CommunicationHistoryService historyService) {
        this.historyService = historyService;
    }

    /**
     * Any call type not listed here, including null, maps to HISTORY_CALLTYPE_NONE.
     */
    private CommunicationHistoryCallType toHistoryCallType(CallType type) {
        return type == CallType.Missed ? HISTORY_CALLTYPE_MISSED :
                type == CallType.Placed ? HISTORY_CALLTYPE_PLACED :
                        type == CallType.Received ? HISTORY_CALLTYPE_RECEIVED :
                                type == CallType.Passive ? HISTORY_CALLTYPE_EN_PASSIVE :
                                        HISTORY_CALLTYPE_NONE;
    }


    public void addCallEvent(TelephonyConversation conversation) {
        // A null conversation, a call in state RemInUse, or a missing first remote participant
        // logs no event at all.
        if (conversation == null) {
            return;
        }

        if (VoiceCallState.RemInUse.equals(conversation.getCallState())) {
            return;
        }
        TelephonyConversationParticipantVector participants = conversation.getRemoteParticipants();
        if (participants == null || participants.isEmpty()) {
            Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "empty remote participant");
            return;
        }

        TelephonyConversationParticipant participant = participants.get(0);
        if (participant == null) {
            Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "null participant");
            return;
        }

        String callNumber;
        Contact contact;

        // Received and missed calls use the current contact and translated number; placed and
        // every other type use the initial contact and callback number.
        if (conversation.getCallType() == CallType.Received || conversation.getCallType() == CallType.Missed) {
            contact = participant.getContact();
            callNumber = participant.getTranslatedNumber();
        } else {
            contact = participant.getInitialContact();
            callNumber = participant.getCallbackNumber();
        }

        // For P2P calls the contact URI replaces whatever number was found so far, even a
        // non-empty one.
        if (conversation.getIsP2PCall() && contact != null) {
            callNumber = contact.getUri();
            Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "P2PCall, use contact uri as callNumber: " + callNumber);
        }
        // Fallbacks apply in order, each only while the number is still empty: voice media number,
        // preferred phone number if dial pad chars only, then SIP URI.
        if (TextUtils.isEmpty(callNumber)) {
            callNumber = participant.getVoiceMediaNumber();
            Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "callNumber is empty, use voiceMediaNumber instead: " + callNumber);
        }

        // if it still doesn't have call number and the preferred number can be dialed, use it anyway.
        if (TextUtils.isEmpty(callNumber) && contact != null) {
            String specialNumber = contact.getPreferredPhoneNumber();
            if (JabberUtils.isDialPadCharsOnly(specialNumber)) {
                callNumber = specialNumber;
                Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "callNumber is empty, use preferred phone number instead: " + callNumber);
            }
        }

        // A contact is built only when both values are non-null; an empty number still passes this
        // check.
        if (contact == null) {
            String displayName = participant.getVoiceMediaDisplayName();
            if (callNumber != null && displayName != null) {
                contact = JcfServiceManager.getInstance().getContactManager().getContactDelegate().findOrCreateContactByUri(callNumber, displayName, false);
                Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "contact is null, create contact using displayName: " + displayName + " callNumber: " + callNumber +" ConversationId: "+conversation.getConversationId());
            }
        }

        // The SIP URI is tried after contact creation, so a created contact never carries it as
        // its number.
        if (TextUtils.isEmpty(callNumber)) {
            callNumber = participant.getSipUri();
            Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent", "callNumber is empty, use sipUri instead: " + callNumber);
        }

        boolean useVideo = conversation.getUseVideo();
        // Times are divided by 1000 before storing; start 1500000 and end 1620000 give 1500, 1620
        // and a duration of 120.
        long startTime = conversation.getStartTime() / 1000;
        long stopTime = conversation.getEndTime() / 1000;
        long duration = stopTime - startTime;

        // With no start time, creation time stands in and duration is forced to 0, while stopTime
        // keeps the end time.
        if (startTime == 0) {
            startTime = conversation.getCreatedTime() / 1000;
            duration = 0;
        }
        CommunicationHistoryCallProtocolType protocolType = conversation.getIsP2PCall() ? HISTORY_CALLPROTOCOL_TYPE_P2P : HISTORY_CALLPROTOCOL_TYPE_CUCM;
        ContactVector contactVector = new ContactVector();
        // contact can still be null here and is added as is.
        contactVector.add(contact);
        Logger.log(Logger.LoggerModule.RECENT, this, "addCallEvent"
                , "[contact uri: " + (contact == null ? "null contact" : contact.getUri())
                + "] [display name:" + (contact == null ? "null contact" : contact.getDisplayName())
                + "] [callNumber:" + callNumber
                + "] [callType:" + conversation.getCallType()
                + "] [startTime:" + startTime
                + "] [stopTime:" + stopTime
                + "] [duration:" + duration + "]");
        // Number type is always Unknown and the text argument after callNumber is always empty.
        historyService.AddCallHistoryEvent(contactVector, startTime, stopTime, duration,
                toHistoryCallType(conversation.getCallType()), useVideo, callNumber, "",
                PhoneNumberType.Unknown, protocolType);
    }

    public void addRecentChats(ContactVector contacts, long date) {
        historyService.AddRecentChatsEvent(contacts, date);
    }
}
