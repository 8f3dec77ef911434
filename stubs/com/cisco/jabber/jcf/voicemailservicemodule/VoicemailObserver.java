// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

public class VoicemailObserver {
    public void OnAttachmentsChanged(VoicemailAttachmentVector attachments, VoicemailAttachmentVector deletedAttachments) {
    }

    public void OnAttachmentsStateChanged() {
    }

    public void OnAudioAttachmentsCountChanged() {
    }

    public void OnCallerNameChanged() {
    }

    public void OnCallerNumberChanged() {
    }

    public void OnDateChanged() {
    }

    public void OnDeletedChanged() {
    }

    public void OnDurationChanged() {
    }

    public void OnExclusiveChanged() {
    }

    public void OnGuidChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnIsFromAddressUnitySystemIDChanged() {
    }

    public void OnReadChanged() {
    }

    public void OnSecureChanged() {
    }

    public void OnSubjectChanged() {
    }

    public void OnUniqueIdentifierChanged() {
    }

    public void OnUniqueStorageIdentifierChanged() {
    }

    public void OnUrgentChanged() {
    }
}
