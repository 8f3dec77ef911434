// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.ContactVector;

/**
 * Observer of one room's information (PersistentChatRoomInformation.addObserver).
 */
public class PersistentChatRoomInformationObserver {
    public void OnUriChanged() {
    }

    public void OnNameChanged() {
    }

    public void OnSubjectChanged() {
    }

    public void OnHasPasswordChanged() {
    }

    public void OnPasswordChanged() {
    }

    public void OnJoinedChanged() {
    }

    public void OnCurrentMaxParticipantsChanged() {
    }

    public void OnMaxParticipantLimitChanged() {
    }

    public void OnAccessTypeChanged() {
    }

    public void OnAffiliationChanged() {
    }

    public void OnMembersChanged(ContactVector added, ContactVector removed) {
    }

    public void OnAdminUsersChanged(ContactVector added, ContactVector removed) {
    }

    public void OnModeratorsChanged(ContactVector added, ContactVector removed) {
    }

    public void OnBannedUsersChanged(ContactVector added, ContactVector removed) {
    }

    public void OnCanAdminJoinRoomChanged() {
    }
}
