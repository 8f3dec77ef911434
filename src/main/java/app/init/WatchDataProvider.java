/*
 * Static helpers that turn app-side data into watch library objects: your own contact and
 * presence, call history entries, and the messages of an IM conversation. Each call reads the
 * current state and builds new objects; nothing is cached between calls.
 */
package app.init;

import app.callhistory.CallHistoryFilter;

import android.content.Context;

import com.cisco.im.intune.R;
import com.cisco.im.watchlib.data.WatchAccountInfo;
import com.cisco.im.watchlib.data.WatchContact;
import com.cisco.im.watchlib.data.WatchIMMsg;
import com.cisco.im.watchlib.data.WatchRecentInfo;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.im.data.IChatMsg;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.ImConversationUtils;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.JabberUtils;

import java.util.ArrayList;
import java.util.List;

public class WatchDataProvider {

    /**
     * Returns null when there is no current contact. Status stays -1 when the presence delegate is
     * missing. Do-not-disturb is checked first and gives 3 even while online; offline also gives
     * 3, away 2, anything else 1.
     */
    public static WatchAccountInfo getAccountInfo() {
        Contact self = com.cisco.jabber.contact.ContactUtils.getCurrentContact();
        if (self == null) {
            return null;
        }

        String contactKey = com.cisco.jabber.contact.ContactUtils.getContactKey(self);
        String contactUri = self.getUri();
        String displayName = self.getDisplayName();
        WatchContact watchContact = new WatchContact(contactUri, displayName, contactKey);
        int status = -1;
        ContactConfigDelegate selfPresence = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate();
        if (selfPresence != null) {
            if (selfPresence.isDoNotDisturb())
                status = 3;
            else if (!selfPresence.isOnline()) {
                status = 3;
            }else if(selfPresence.isAway()) {
                status = 2;
            }else {
                status = 1;
            }
        }

        return new WatchAccountInfo(watchContact, status);
    }

    /**
     * Builds one WatchRecentInfo per history entry, in the filter's order. The type is the P2P
     * string only for the P2P protocol, otherwise empty. The name, URI and key are declared
     * outside the loop, but every branch sets all three, so nothing carries over between entries.
     */
    public static List<WatchRecentInfo> getRecentInfos() {
        List<CallHistoryFilter.CallLogEntry> entries = CallHistoryFilter.getInstance().getEntries();
        List<WatchRecentInfo> recentInfoList = new ArrayList<>();
        String contactUri = "";
        String contactKey = "";
        String contactName = "";

        for (CallHistoryFilter.CallLogEntry callLogEntry : entries) {
            String type = "";
            if(callLogEntry.protocolType == CommunicationHistoryCallProtocolType.HISTORY_CALLPROTOCOL_TYPE_P2P) {
                type = Phone.Type.P2P.toString();
            }
            // Conferences get the localized conference label and empty URI and key. Other entries
            // use the first remote participant, then the local participant, and otherwise empty
            // values.
            if (callLogEntry.conference) {
                contactName = JabberApplication.getApplication().getString(R.string.recent_conference_call);
                contactUri = "";
                contactKey = "";
            } else {
                contactName = callLogEntry.getDisplayName();
                if (!callLogEntry.remoteParticipants.isEmpty() && callLogEntry.remoteParticipants.get(0) != null) {
                    Contact contact = callLogEntry.remoteParticipants.get(0);
                    contactKey = com.cisco.jabber.contact.ContactUtils.getContactKey(contact);
                    contactUri = contact.getUri();
                } else if (callLogEntry.localParticipant != null) {
                    contactKey = com.cisco.jabber.contact.ContactUtils.getContactKey(callLogEntry.localParticipant);
                    contactUri = callLogEntry.localParticipant.getUri();
                } else {
                    contactKey = "";
                    contactUri = "";
                }
            }

            // The timestamp is sent as a formatted chat timestamp string, and callType 1000
            // becomes a boolean flag.
            WatchRecentInfo recent = new WatchRecentInfo(contactUri, contactKey, type, contactName, callLogEntry.dialedNumber,
                DateTimeUtil.formatChatTimestamp(JabberApplication.getApplication(), callLogEntry
                .datetime), callLogEntry.groupSize, callLogEntry.callType == 1000, callLogEntry.conference);
            recentInfoList.add(recent);
        }
        return recentInfoList;
    }

    /**
     * @param context the Android Context
     * @param uri     the conversation uri
     * @return a List of WatchIMMsg
     */
    public static List<WatchIMMsg> getIMMessages(Context context, String uri) {
        return getIMMessagesLimited(context, uri, 0);
    }

    /**
     * A limit of 0 or less, or one at least the list size, returns every message; otherwise it
     * returns the last limit messages in order. Example: 50 messages with limit 20 gives start 30,
     * so indexes 30 to 49. A missing conversation or an empty message list gives an empty list,
     * not null.
     */
    public static List<WatchIMMsg> getIMMessagesLimited(Context context, String uri, int limit) {
        List<WatchIMMsg> msgs = new ArrayList<>();
        IMConversation conversation = ImConversationUtils.getConversation(uri);
        if (conversation == null) {
            return msgs;
        }
        List<IChatMsg> list = conversation.getMessages();
        if (JabberUtils.isListEmpty(list)) {
            return msgs;
        }
        int size = list.size();
        int start = 0;
        if (limit > 0 && limit < size) {
            start = size - limit;
        }
        for (int i = start; i < size; ++i) {
            IChatMsg chatMsg = list.get(i);
            int type = WatchDataProvider.toWatchMessageType(chatMsg.getType());
            msgs.add(new WatchIMMsg(uri, chatMsg.getTimestamp(), chatMsg.getSender(), type, chatMsg.getText(context)));
        }

        return msgs;
    }

    /**
     * Maps each listed message type to a fixed code from 1 to 13; any other type gives -1.
     */
    private static int toWatchMessageType(IChatMsg.MessageTypes messageType) {
        int watchType;

        switch (messageType) {
            case SELF_INSTANT_MESSAGE:
                watchType = 1;
                break;
            case REMOTE_INSTANT_MESSAGE:
                watchType = 2;
                break;
            case TIMESTAMP_MESSAGE:
                watchType = 3;
                break;
            case DATEROLLOVER_MESSAGE:
                watchType = 4;
                break;
            case INFORMATION_MESSAGE:
                watchType = 5;
                break;
            case PARTICIPANT_MESSAGE:
                watchType = 6;
                break;
            case IMCOMMAND_MEETING_INVITE_MESSAGE:
                watchType = 7;
                break;
            case IMCOMMAND_MEETING_HANDLED_MESSAGE:
                watchType = 8;
                break;
            case GROUP_INVITE_MESSAGE:
                watchType = 9;
                break;
            case SEND_FILE_TRANSFER_MESSAGE:
                watchType = 10;
                break;
            case RECEIVE_FILE_TRANSFER_MESSAGE:
                watchType = 11;
                break;
            case SCREEN_CAPTURE_MESSAGE:
                watchType = 12;
                break;
            case LOCAL_CONFERENCE_INVITE_MESSAGE:
                watchType = 13;
                break;
            default:
                watchType = -1;
        }

        return watchType;
    }
}
