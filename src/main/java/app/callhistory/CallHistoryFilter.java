/*
 * Turns a list of communication history items into call log entries. It drops blank outgoing
 * placeholders and collapses neighbouring entries that share contact, dialed number and missed
 * state into one grouped entry. buildHistory runs loadItems and then mergeAdjacent over the single
 * shared entries list, so each call replaces the previous result. The getters and findByEventId
 * read that same list, so their answers reflect whatever the last buildHistory produced. The class
 * is a process-wide singleton created lazily.
 */
package app.callhistory;

import android.text.TextUtils;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallProtocolType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryMediaType;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class CallHistoryFilter
{
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed object from any
     * thread.
     */
    private static volatile CallHistoryFilter instance = null;
    private static Object lock = new Object();
    /**
     * Every public method reads or rebuilds this one list. buildHistory and getEntries hand it out
     * directly, so callers hold a live view that the next buildHistory clears and refills.
     */
    private final ArrayList<CallLogEntry> entries = new ArrayList();

    /**
     * Checks once without locking and again inside the lock, so only the first caller constructs
     * the instance and later calls skip the lock entirely.
     */
    public static CallHistoryFilter getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CallHistoryFilter();
                }
            }
        }
        return instance;
    }

    private boolean sameText(String first, String second)
    {
        return TextUtils.equals(first, second);
    }

    // Missed calls only group with other missed calls
    private boolean sameMissedState(int firstType, int secondType)
    {
        // Codes come from toCallTypeCode: 1000 is missed, 1001 received and 1002 placed. For
        // example, 1000 against 1001 fails here, while 1001 against 1002 passes, so received and
        // placed calls may still group together.
        if ((firstType == 1000) && (secondType != 1000)) {
            return false;
        }
        if ((secondType == 1000) && (firstType != 1000)) {
            return false;
        }
        return true;
    }

    private boolean sameContact(String firstUri, String secondUri)
    {
        return TextUtils.equals(firstUri, secondUri);
    }

    private void mergeInto(CallLogEntry source, CallLogEntry target)
    {
        // Sizes add up, so folding a group of 2 into a group of 1 leaves the target with 3. The
        // source's event ids are appended after the target's, so findByEventId can still locate
        // any folded event.
        target.groupSize += source.groupSize;
        for (int i = 0; i < source.eventIds.size(); i++) {
            target.eventIds.add(source.eventIds.get(i));
        }
    }

    // Walks the list backwards and folds each entry into its predecessor when they can be grouped
    private void mergeAdjacent()
    {
        if (this.entries.size() > 1)
        {
            // Going from the end keeps the indices below i valid after remove(i). Because the
            // merged result stays at i - 1, it is compared next with i - 2, so a whole run
            // collapses into its first entry. For A, A, B: B and A differ, then the second A folds
            // into the first, leaving A with groupSize 2 followed by B.
            for (int i = this.entries.size() - 1; i > 0; i--)
            {
                CallLogEntry current = this.entries.get(i);
                CallLogEntry previous = this.entries.get(i - 1);
                if (canMerge(current, previous))
                {
                    mergeInto(current, previous);
                    this.entries.remove(i);
                }
            }
        }
    }

    private void loadItems(ArrayList<CommunicationHistoryItem> items)
    {
        // Cleared first so a null or empty input yields an empty result rather than leftovers from
        // the previous build.
        this.entries.clear();

        if (items != null)
        {
            if (!items.isEmpty())
            {
                for (int i = 0; i < items.size(); ++i)
                {
                    // Null items are skipped; the remaining ones keep their input order, which
                    // mergeAdjacent relies on to find neighbours.
                    if (items.get(i) != null)
                    {
                        CallLogEntry callLogEntry = new CallLogEntry();
                        callLogEntry.eventId = items.get(i).getEventId();
                        callLogEntry.mediaType = items.get(i).getMediaType();
                        callLogEntry.localParticipant = items.get(i).getLocalParticipant();
                        callLogEntry.remoteParticipants = items.get(i).getRemoteParticipants();
                        callLogEntry.dialedNumber = items.get(i).getDialedNumber();
                        callLogEntry.datetime = items.get(i).getDatetime();
                        callLogEntry.duration = items.get(i).getDuration();
                        callLogEntry.conference = false;
                        callLogEntry.read = items.get(i).getIsRead();
                        // Stores a plain int code rather than the enum, so later comparisons are
                        // integer checks; unrecognised types become 0.
                        callLogEntry.callType = toCallTypeCode(items.get(i).getCallType());
                        callLogEntry.protocolType = items.get(i).getCallProtocolType();

                        // groupSize counts the calls folded into this entry; it starts at 1 when
                        // either condition holds and grows in mergeInto.
                        if (callLogEntry.conference)
                            callLogEntry.groupSize = 1;
                        else if (callLogEntry.getPrimaryContact() != null)
                            callLogEntry.groupSize = 1;
                        callLogEntry.eventIds = new ArrayList();
                        // The id list starts with the entry's own id, narrowed to int.
                        // findByEventId narrows its argument the same way, so lookups match.
                        callLogEntry.eventIds.add(Integer.valueOf((int)callLogEntry.eventId));
                        Logger.debug(Logger.LoggerModule.RECENT, this, "calleventsHandler", "contact uri = %s, display name = %s, dialed number = %s, call type = %s, date time = %s, duration = %s, is conference = %s, is read = %s", callLogEntry.getContactUri(), callLogEntry.getDisplayName(), callLogEntry.dialedNumber, callLogEntry.callType, callLogEntry.datetime, callLogEntry.duration, callLogEntry.conference, callLogEntry.read);
                        // Such entries never reach the list, so they neither show up nor take part
                        // in a merge.
                        if (isBlankPlaceholder(callLogEntry)) {
                            Logger.debug(Logger.LoggerModule.RECENT, this, "calleventsHandler", "The previous filterLog has been ignored due to it might be a outgoing call event from another sharedline device.");
                        }
                        else
                            this.entries.add(callLogEntry);
                    }
                }
            }
        }
    }

    // An outgoing, non-conference entry with no contact, name or dialed number
    private boolean isBlankPlaceholder(CallLogEntry callLogEntry)
    {
        // A null entry counts as blank. Otherwise all five conditions must hold, so an outgoing
        // call with only a dialed number is kept.
        if (callLogEntry == null)
            return true;
         else return (TextUtils.isEmpty(callLogEntry.getContactUri())) && (TextUtils.isEmpty(callLogEntry.getDisplayName())) && (TextUtils.isEmpty(callLogEntry.dialedNumber)) && (!callLogEntry.conference) && (callLogEntry.callType == 1002);

    }

    /**
     * Maps received to 1001, placed to 1002 and missed to 1000. Any other value, including null,
     * gives 0, which sameMissedState treats like a non-missed call.
     */
    private int toCallTypeCode(CommunicationHistoryCallType communicationHistoryCallType)
    {
        if (communicationHistoryCallType == CommunicationHistoryCallType.HISTORY_CALLTYPE_RECEIVED) {
            return 1001;
        }
        if (communicationHistoryCallType == CommunicationHistoryCallType.HISTORY_CALLTYPE_PLACED) {
            return 1002;
        }
        if (communicationHistoryCallType == CommunicationHistoryCallType.HISTORY_CALLTYPE_MISSED) {
            return 1000;
        }
        return 0;
    }

    /**
     * Public so callers can test a pair with the same rule mergeAdjacent uses. Both entries must
     * be non-conference and must have equal contact URIs, so two entries without participants
     * match on empty strings. Their dialed numbers must also be equal, where two nulls match under
     * TextUtils.equals, and they must agree on being missed.
     */
    public boolean canMerge(CallLogEntry callLogEntry1, CallLogEntry callLogEntry2)
    {
        if (!callLogEntry1.conference && !callLogEntry2.conference
                && sameContact(callLogEntry1.getContactUri(), callLogEntry2.getContactUri())
                && sameText(callLogEntry1.dialedNumber, callLogEntry2.dialedNumber)
                && sameMissedState(callLogEntry1.callType, callLogEntry2.callType)) {
            return true;
        }
        return false;
    }


    public ArrayList<CallLogEntry> buildHistory(ArrayList<CommunicationHistoryItem> items)
    {
        loadItems(items);
        mergeAdjacent();
        return this.entries;
    }

    /**
     * Scans each entry's merged id list, so asking for an event that was folded into a group
     * returns the group's entry; returns null when no entry holds it.
     */
    public CallLogEntry findByEventId(long eventId)
    {
        Iterator<CallLogEntry> it = this.entries.iterator();

        while (it.hasNext()) {
            CallLogEntry callLogEntry = it.next();
            if (callLogEntry.eventIds.contains(Integer.valueOf((int)eventId)))
                return callLogEntry;
        }

        return  null;
    }

    public ArrayList<CallLogEntry> getEntries()
    {
        return this.entries;
    }

    /**
     * Builds a new list but shares the entry objects. Since merges never mix missed with other
     * calls, each returned entry holds only missed events.
     */
    public ArrayList<CallLogEntry> getMissedCalls()
    {
        ArrayList<CallLogEntry> missedCalls = new ArrayList<>();
        Iterator<CallLogEntry> iterator = this.entries.iterator();
        while (iterator.hasNext())
        {
            CallLogEntry callLogEntry = iterator.next();
            if (callLogEntry.callType == 1000) {
                missedCalls.add(callLogEntry);
            }
        }
        return missedCalls;
    }

    private CallHistoryFilter()
    {
    }

    /**
     * Mutable record for one call or a run of merged calls. For a run, eventId, datetime and the
     * other scalar fields come from its first call, because later calls are folded into the
     * earlier entry.
     */
    public static class CallLogEntry
    {
        public long eventId;
        public long datetime;
        public long duration;
        public int groupSize;
        public boolean conference;
        public CommunicationHistoryMediaType mediaType;
        public int callType;
        public Contact localParticipant;
        public ContactVector remoteParticipants;
        public String dialedNumber;
        public boolean read;
        /**
         * Ids of every call folded into this entry, starting with its own.
         */
        public ArrayList<Integer> eventIds;
        public CommunicationHistoryCallProtocolType protocolType;

        /**
         * Equality uses eventId, read, callType and the contact URI, the same fields hashCode
         * mixes, so equal entries hash alike. Other fields, such as groupSize, are ignored.
         */
        @Override
        public boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof CallLogEntry)) {
                return false;
            }
            CallLogEntry otherEntry = (CallLogEntry)other;
            if ((this.eventId != otherEntry.eventId) ||
                    (this.read != otherEntry.read) ||
                    (this.callType != otherEntry.callType)) return false;
            return TextUtils.equals(getContactUri(), otherEntry.getContactUri());
        }

        public String getContactUri()
        {
            // Conference entries share a fixed marker URI, and a non-conference entry without
            // participants gives an empty string. isBlankPlaceholder and sameContact both depend
            // on this.
            if (this.conference) {
                return "conferencecall";
            }
            Contact contact = getPrimaryContact();
            if (contact != null) {
                return contact.getUri();
            }
            return "";
        }

        public String getDisplayName()
        {
            if (!this.conference)
            {
                Contact contact = getPrimaryContact();
                if (contact != null) {
                    return contact.getDisplayName();
                }
            }
            return "";
        }

        public Contact getPrimaryContact()
        {
            // Only the first remote participant counts; size() is compared as a long.
            if ((this.remoteParticipants != null) && (this.remoteParticipants.size() > 0L)) {
                return this.remoteParticipants.get(0);
            }
            return null;
        }

        /**
         * Returns the SIP URI of the first phone number on the primary contact that is flagged as
         * SIP. It returns an empty string for conference entries, for entries without a contact,
         * or when no number is SIP.
         */
        public String getSipUri2()
        {
            Contact contact = getPrimaryContact();
            if (!this.conference)
                if (contact != null) {
                    long size = contact.getPhoneNumbers().size();
                    for (int i = 0; i < size; i++)
                        if (contact.getPhoneNumbers().get(i).IsSipUri()) {
                            return contact.getPhoneNumbers().get(i).getSipUri();
                        }
                }
            return "";
        }

        @Override
        public int hashCode()
        {
            // Folds the 64-bit id into 32 bits by XOR-ing its halves before scaling, then mixes in
            // callType, read as 1 or 0, and the contact URI's hash.
            int idPart = 31 * (int)(this.eventId ^ this.eventId >>> 32);
            int typePart = 31 * (idPart + this.callType);
            int readBit;
            if (this.read) {
                readBit = 1;
            } else {
                readBit = 0;
            }
            return typePart * 31 + readBit * 31 + getContactUri().hashCode();
        }
    }
}
