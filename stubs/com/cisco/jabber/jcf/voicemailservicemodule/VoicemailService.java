// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the user's voicemails, the result of signing in to the voicemail system, and searches its
 * directory. Voicemails, directory entries and the sign-in result come in through TelephonyServerSide.
 */
public class VoicemailService {
    private final List<VoicemailServiceObserver> observers = new ArrayList<>();
    private final List<VoicemailContactSearchCompletionCallback> searchCallbacks = new ArrayList<>();
    private final List<Voicemail> voicemails = new ArrayList<>();
    private final List<VoicemailContact> directory = new ArrayList<>();
    private VoicemailError registerResult = VoicemailError.NotRegistered;
    private long nextId = 1;

    public VoicemailService() {
    }

    public void addObserver(VoicemailServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(VoicemailServiceObserver observer) {
        observers.remove(observer);
    }

    public VoicemailError getRegisterResult() {
        return registerResult;
    }

    /**
     * Asks the voicemail system to sign in again. Its answer comes through TelephonyServerSide; observers
     * hear of it only when the result changes.
     */
    public void reconnectOnDemand(boolean force) {
    }

    /**
     * Every voicemail, newest first, deleted ones included.
     */
    public VoicemailVector getVoicemails() {
        return new VoicemailVector(voicemails);
    }

    /**
     * Empties the trash.
     */
    public void purgeDeletedVoicemails() {
        List<Voicemail> removed = new ArrayList<>();
        for (Voicemail voicemail : voicemails) {
            if (voicemail.getDeleted()) {
                removed.add(voicemail);
            }
        }
        if (removed.isEmpty()) {
            return;
        }
        voicemails.removeAll(removed);
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnVoicemailsChanged(new VoicemailVector(Collections.<Voicemail>emptyList()),
                    new VoicemailVector(removed));
            observer.OnTotalVoicemailCountChanged();
            observer.OnDeletedVoicemailCountChanged();
        }
    }

    public void RegisterVoicemailContactSearchCompletionCallback(VoicemailContactSearchCompletionCallback callback) {
        if (callback != null && !searchCallbacks.contains(callback)) {
            searchCallbacks.add(callback);
        }
    }

    public void UnregisterVoicemailContactSearchCompletionCallback(VoicemailContactSearchCompletionCallback callback) {
        searchCallbacks.remove(callback);
    }

    /**
     * Finds up to maxResults directory entries whose name or address contains the text.
     */
    public void search(String text, int maxResults) {
        String needle = text != null ? text.toLowerCase(Locale.ROOT) : "";
        List<VoicemailContact> found = new ArrayList<>();
        for (VoicemailContact contact : directory) {
            if (found.size() >= maxResults) {
                break;
            }
            if (contains(contact.getDisplayName(), needle) || contains(contact.getSmtpAddress(), needle)) {
                found.add(contact);
            }
        }
        for (VoicemailContactSearchCompletionCallback callback : new ArrayList<>(searchCallbacks)) {
            callback.OnVoicemailContactSearchResultsAdded(new VoicemailContactVector(found));
        }
    }

    /**
     * Sends a recorded message to the given addresses; the voicemail system keeps a copy in the
     * Sent folder. Returns false, keeping nothing, without recipients or audio.
     */
    public boolean sendVoicemail(String subject, byte[] audio, List<String> recipientAddresses) {
        if (audio == null || audio.length == 0 || recipientAddresses == null || recipientAddresses.isEmpty()) {
            return false;
        }
        List<VoicemailContact> recipients = new ArrayList<>();
        for (String address : recipientAddresses) {
            recipients.add(new VoicemailContact(address, address, address, true));
        }
        String id = String.valueOf(nextId++);
        Voicemail voicemail = new Voicemail(this, id, "vm-" + id, "", "", subject, System.currentTimeMillis() * 1000L,
                0, false, false, false, VoicemailFolderType.Sent, new VoicemailContact("", "", "", true),
                new VoicemailContactVector(recipients), audio.clone());
        voicemails.add(0, voicemail);
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnVoicemailsChanged(new VoicemailVector(Collections.singletonList(voicemail)),
                    new VoicemailVector(Collections.<Voicemail>emptyList()));
            observer.OnTotalVoicemailCountChanged();
        }
        return true;
    }

    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    void unreadCountChanged() {
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnUnreadVoicemailCountChanged();
        }
    }

    void deletedCountChanged() {
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnDeletedVoicemailCountChanged();
        }
    }

    // The members below are reached from TelephonyServerSide (the voicemail system) only.

    public void setRegisterResult(VoicemailError result) {
        if (registerResult == result) {
            return;
        }
        registerResult = result;
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnRegisterResultChanged();
        }
    }

    public Voicemail receiveVoicemail(String callerName, String callerNumber, String callerSmtpAddress,
                                      String subject, long date, int durationMs, boolean urgent, boolean secure,
                                      boolean exclusive, byte[] audio) {
        String id = String.valueOf(nextId++);
        VoicemailContact sender = new VoicemailContact(callerName, callerSmtpAddress, callerNumber, false);
        Voicemail voicemail = new Voicemail(this, id, "vm-" + id, callerName, callerNumber, subject, date,
                durationMs, urgent, secure, exclusive, VoicemailFolderType.Inbox, sender,
                new VoicemailContactVector(Collections.<VoicemailContact>emptyList()),
                audio != null ? audio.clone() : new byte[0]);
        voicemails.add(0, voicemail);
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnVoicemailsChanged(new VoicemailVector(Collections.singletonList(voicemail)),
                    new VoicemailVector(Collections.<Voicemail>emptyList()));
            observer.OnTotalVoicemailCountChanged();
            observer.OnUnreadVoicemailCountChanged();
        }
        return voicemail;
    }

    public void addDirectoryEntry(String displayName, String smtpAddress, String uri, boolean isUser) {
        directory.add(new VoicemailContact(displayName, smtpAddress, uri, isUser));
    }

    public void clear() {
        voicemails.clear();
        directory.clear();
        registerResult = VoicemailError.NotRegistered;
        nextId = 1;
    }
}
