// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One voicemail: who left it, when, its flags, and its audio, fetched on request.
 */
public class Voicemail {
    private final VoicemailService service;
    private final String uniqueIdentifier;
    private final String guid;
    private final String callerName;
    private final String callerNumber;
    private final String subject;
    private final long date;
    private final int duration;
    private final boolean urgent;
    private final boolean secure;
    private final boolean exclusive;
    private final VoicemailFolderType folderType;
    private final VoicemailContact senderInfo;
    private final VoicemailContactVector recipients;
    private final byte[] audio;
    private byte[] forwardedAudio;
    private final List<VoicemailObserver> observers = new ArrayList<>();
    private final List<VoicemailAttachment> attachments = new ArrayList<>();
    private AttachmentsState attachmentsState = AttachmentsState.AttachmentUnknown;
    private boolean read;
    private boolean deleted;

    Voicemail(VoicemailService service, String uniqueIdentifier, String guid, String callerName, String callerNumber,
              String subject, long date, int duration, boolean urgent, boolean secure, boolean exclusive,
              VoicemailFolderType folderType, VoicemailContact senderInfo, VoicemailContactVector recipients,
              byte[] audio) {
        this.service = service;
        this.uniqueIdentifier = uniqueIdentifier;
        this.guid = guid;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
        this.subject = subject;
        this.date = date;
        this.duration = duration;
        this.urgent = urgent;
        this.secure = secure;
        this.exclusive = exclusive;
        this.folderType = folderType;
        this.senderInfo = senderInfo;
        this.recipients = recipients;
        this.audio = audio;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getGuid() {
        return guid;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getDate() {
        return date;
    }

    /**
     * Milliseconds.
     */
    public int getDuration() {
        return duration;
    }

    public boolean getUrgent() {
        return urgent;
    }

    public boolean getSecure() {
        return secure;
    }

    public boolean getExclusive() {
        return exclusive;
    }

    public VoicemailFolderType getFolderType() {
        return folderType;
    }

    public VoicemailContact getSenderInfo() {
        return senderInfo;
    }

    public VoicemailContactVector getRecipients() {
        return recipients;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        if (this.read != read) {
            this.read = read;
            for (VoicemailObserver observer : new ArrayList<>(observers)) {
                observer.OnReadChanged();
            }
            service.unreadCountChanged();
        }
    }

    public boolean getDeleted() {
        return deleted;
    }

    /**
     * Moves the voicemail to the trash (true) or restores it (false).
     */
    public void setDeleted(boolean deleted) {
        if (this.deleted != deleted) {
            this.deleted = deleted;
            for (VoicemailObserver observer : new ArrayList<>(observers)) {
                observer.OnDeletedChanged();
            }
            service.deletedCountChanged();
        }
    }

    byte[] getAudio() {
        return forwardedAudio != null ? forwardedAudio : audio;
    }

    /**
     * A forward carries the forwarded voicemail's audio as a second attachment.
     */
    void setForwardedAudio(byte[] forwardedAudio) {
        this.forwardedAudio = forwardedAudio;
    }

    public AttachmentsState getAttachmentsState() {
        return attachmentsState;
    }

    public VoicemailAttachmentVector getAttachments() {
        return new VoicemailAttachmentVector(attachments);
    }

    /**
     * Starts fetching the audio; the fetch ends on the main thread's next turn, as the server's answer would.
     */
    public void fetchAudioAttachments() {
        setAttachmentsState(AttachmentsState.AttachmentFetching);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((audio == null || audio.length == 0) && forwardedAudio == null) {
                    setAttachmentsState(AttachmentsState.AttachmentFailed);
                    return;
                }
                if (attachments.isEmpty()) {
                    if (audio != null && audio.length > 0) {
                        attachments.add(new VoicemailAttachment(audio));
                    }
                    if (forwardedAudio != null) {
                        attachments.add(new VoicemailAttachment(forwardedAudio));
                    }
                    VoicemailAttachmentVector added = new VoicemailAttachmentVector(attachments);
                    for (VoicemailObserver observer : new ArrayList<>(observers)) {
                        observer.OnAttachmentsChanged(added,
                                new VoicemailAttachmentVector(Collections.<VoicemailAttachment>emptyList()));
                    }
                }
                setAttachmentsState(AttachmentsState.AttachmentFetched);
            }
        });
    }

    public boolean isEqual(Voicemail other) {
        return other != null && uniqueIdentifier.equals(other.uniqueIdentifier);
    }

    public void addObserver(VoicemailObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(VoicemailObserver observer) {
        observers.remove(observer);
    }

    private void setAttachmentsState(AttachmentsState state) {
        attachmentsState = state;
        for (VoicemailObserver observer : new ArrayList<>(observers)) {
            observer.OnAttachmentsStateChanged();
        }
    }
}
