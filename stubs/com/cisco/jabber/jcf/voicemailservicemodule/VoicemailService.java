// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the user's voicemails, the result of signing in to the voicemail system, and searches its
 * directory. Voicemails, directory entries and the sign-in result come in through TelephonyServerSide.
 */
public class VoicemailService {
    private final List<VoicemailServiceObserver> observers = new ArrayList<>();
    private final List<VoicemailContactSearchCompletionCallback> searchCallbacks = new ArrayList<>();
    private final List<Voicemail> voicemails = new ArrayList<>();
    private final List<VoicemailContact> directory = new ArrayList<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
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
     * Asks the voicemail system to sign in again. Signed in, it answers on the main thread's next turn
     * with the voicemails it holds; observers hear of a changed sign-in result only.
     */
    public void reconnectOnDemand(boolean force) {
        if (registerResult != VoicemailError.NoError) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
                    observer.OnVoicemailsChanged(new VoicemailVector(voicemails),
                            new VoicemailVector(Collections.<Voicemail>emptyList()));
                }
            }
        });
    }

    /**
     * The user's voicemail credentials changed: the service signs in with them (without them it is
     * signed out). The voicemail system's answer comes on the main thread's next turn.
     */
    public void signIn(String username, byte[] password) {
        final String user = username != null ? username : "";
        final String secret = password != null ? new String(password, StandardCharsets.UTF_8) : "";
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (user.isEmpty() || secret.isEmpty()) {
                    setRegisterResult(VoicemailError.NotRegistered);
                } else {
                    setRegisterResult(secret.equals(accounts.get(user)) ? VoicemailError.NoError
                            : VoicemailError.AuthenticationFailed);
                }
            }
        });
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
     * Sends a recorded message to the given addresses, as a new message or a reply (invoker given)
     * or as a forward of original (no invoker), which carries the original's audio after the
     * recording, if any; the voicemail system keeps a copy in the Sent folder. Returns false,
     * keeping nothing, without recipients or without any audio.
     */
    public boolean sendVoicemail(Voicemail original, String subject, byte[] audio, List<String> recipientAddresses,
                                 VoicemailSendInvoker invoker) {
        byte[] forwarded = invoker == null && original != null ? original.getAudio() : null;
        boolean hasAudio = audio != null && audio.length > 0;
        if ((!hasAudio && forwarded == null) || recipientAddresses == null || recipientAddresses.isEmpty()) {
            return false;
        }
        // The sent copy names its recipients (by their directory names where the directory has them) where a
        // received one names its caller, and lasts as long as the recording plus any forwarded voicemail.
        List<VoicemailContact> recipients = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String address : recipientAddresses) {
            VoicemailContact recipient = new VoicemailContact(address, address, address, true);
            for (VoicemailContact entry : directory) {
                if (address.equalsIgnoreCase(entry.getSmtpAddress())) {
                    recipient = entry;
                }
            }
            recipients.add(recipient);
            names.add(recipient.getDisplayName());
        }
        int duration = (hasAudio ? wavDuration(audio) : 0) + (forwarded != null ? original.getDuration() : 0);
        String id = String.valueOf(nextId++);
        Voicemail voicemail = new Voicemail(this, id, "vm-" + id, String.join(", ", names), "", subject,
                System.currentTimeMillis() * 1000L, duration, false, false, false, VoicemailFolderType.Sent,
                new VoicemailContact("", "", "", true),
                new VoicemailContactVector(recipients), hasAudio ? audio.clone() : new byte[0]);
        voicemail.setForwardedAudio(forwarded);
        voicemails.add(0, voicemail);
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnVoicemailsChanged(new VoicemailVector(Collections.singletonList(voicemail)),
                    new VoicemailVector(Collections.<Voicemail>emptyList()));
            observer.OnTotalVoicemailCountChanged();
        }
        return true;
    }

    /**
     * Milliseconds of a wave recording: the samples after its 44-byte header over the byte rate the header gives.
     */
    private static int wavDuration(byte[] wav) {
        if (wav.length < 44) {
            return 0;
        }
        int byteRate = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
        return byteRate > 0 ? (int) ((wav.length - 44) * 1000L / byteRate) : 0;
    }

    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    void unreadCountChanged() {
        for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnUnreadVoicemailCountChanged();
        }
    }

    /**
     * The voicemail system's count of deleted voicemails comes on the main thread's next turn, after the app's
     * run of deletes or restores has reached it.
     */
    void deletedCountChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoicemailServiceObserver observer : new ArrayList<>(observers)) {
                    observer.OnDeletedVoicemailCountChanged();
                }
            }
        });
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

    public void addAccount(String username, String password) {
        accounts.put(username, password);
    }

    public void addDirectoryEntry(String displayName, String smtpAddress, String uri, boolean isUser) {
        directory.add(new VoicemailContact(displayName, smtpAddress, uri, isUser));
    }

    public void clear() {
        voicemails.clear();
        directory.clear();
        accounts.clear();
        registerResult = VoicemailError.NotRegistered;
        nextId = 1;
    }
}
