// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What the user sees of one room of the catalogue: name, subject, access, password, whether the user is in it,
 * the user's affiliation and the member lists. PersistentChatRooms keeps it in step with the server's room and
 * tells the observers of each change.
 */
public class PersistentChatRoomInformation {
    private String uri;
    private String name = "";
    private String subject = "";
    private boolean hasPassword;
    private boolean joined;
    private ChatRoomAccessType accessType = ChatRoomAccessType.OpenRoom;
    private PersistentChatRoomAffiliation affiliation = PersistentChatRoomAffiliation.AffiliationNone;
    private List<String> members = new ArrayList<>();
    private List<String> adminUsers = new ArrayList<>();
    private List<String> moderators = new ArrayList<>();
    private List<String> bannedUsers = new ArrayList<>();
    private final List<PersistentChatRoomInformationObserver> observers = new ArrayList<>();

    PersistentChatRoomInformation(String uri) {
        this.uri = uri;
    }

    public void addObserver(PersistentChatRoomInformationObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PersistentChatRoomInformationObserver observer) {
        observers.remove(observer);
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public boolean getHasPassword() {
        return hasPassword;
    }

    public boolean getJoined() {
        return joined;
    }

    public ChatRoomAccessType getAccessType() {
        return accessType;
    }

    public PersistentChatRoomAffiliation getAffiliation() {
        return affiliation;
    }

    /** Admins and owners may join a members-only room they are not a member of. */
    public boolean getCanAdminJoinRoom() {
        return affiliation == PersistentChatRoomAffiliation.AffiliationAdmin
                || affiliation == PersistentChatRoomAffiliation.AffiliationOwner;
    }

    private static ContactVector contacts(List<String> uris) {
        ContactService service = SFHelper.getContactService();
        ContactVector vector = new ContactVector();
        for (String uri : uris) {
            vector.add(service.FindOrCreateContactByUri(uri));
        }
        return vector;
    }

    public ContactVector getMembers() {
        return contacts(members);
    }

    public ContactVector getAdminUsers() {
        return contacts(adminUsers);
    }

    public ContactVector getModerators() {
        return contacts(moderators);
    }

    public ContactVector getBannedUsers() {
        return contacts(bannedUsers);
    }

    private List<PersistentChatRoomInformationObserver> observers() {
        return new ArrayList<>(observers);
    }

    void setJoined(boolean value) {
        if (joined != value) {
            joined = value;
            for (PersistentChatRoomInformationObserver observer : observers()) {
                observer.OnJoinedChanged();
            }
        }
    }

    private interface ListEvent {
        void fire(PersistentChatRoomInformationObserver observer, ContactVector added, ContactVector removed);
    }

    /** Tells the observers what changed from old to now; the room's lists already hold now, as the observers read them. */
    private void listChanged(List<String> old, List<String> now, ListEvent event) {
        List<String> added = new ArrayList<>(now);
        added.removeAll(old);
        List<String> removed = new ArrayList<>(old);
        removed.removeAll(now);
        if (!added.isEmpty() || !removed.isEmpty()) {
            ContactVector addedContacts = contacts(added);
            ContactVector removedContacts = contacts(removed);
            for (PersistentChatRoomInformationObserver observer : observers()) {
                event.fire(observer, addedContacts, removedContacts);
            }
        }
    }

    /** Takes over what the server holds about the room, as seen by the user with selfUri. */
    void update(PersistentChatRooms.ServerRoom room, String selfUri) {
        if (!Objects.equals(name, room.name)) {
            name = room.name;
            for (PersistentChatRoomInformationObserver observer : observers()) {
                observer.OnNameChanged();
            }
        }
        if (!Objects.equals(subject, room.subject)) {
            subject = room.subject;
            for (PersistentChatRoomInformationObserver observer : observers()) {
                observer.OnSubjectChanged();
            }
        }
        boolean password = !room.password.isEmpty();
        if (hasPassword != password) {
            hasPassword = password;
            for (PersistentChatRoomInformationObserver observer : observers()) {
                observer.OnHasPasswordChanged();
            }
        }
        if (accessType != room.accessType) {
            accessType = room.accessType;
            for (PersistentChatRoomInformationObserver observer : observers()) {
                observer.OnAccessTypeChanged();
            }
        }
        PersistentChatRoomAffiliation now = room.affiliationOf(selfUri);
        if (affiliation != now) {
            boolean couldAdminJoin = getCanAdminJoinRoom();
            affiliation = now;
            for (PersistentChatRoomInformationObserver observer : observers()) {
                observer.OnAffiliationChanged();
                if (couldAdminJoin != getCanAdminJoinRoom()) {
                    observer.OnCanAdminJoinRoomChanged();
                }
            }
        }
        List<String> oldMembers = members;
        List<String> oldAdmins = adminUsers;
        List<String> oldModerators = moderators;
        List<String> oldBanned = bannedUsers;
        members = new ArrayList<>(room.members);
        adminUsers = new ArrayList<>(room.admins);
        moderators = new ArrayList<>(room.moderators);
        bannedUsers = new ArrayList<>(room.banned);
        listChanged(oldMembers, members, PersistentChatRoomInformationObserver::OnMembersChanged);
        listChanged(oldAdmins, adminUsers, PersistentChatRoomInformationObserver::OnAdminUsersChanged);
        listChanged(oldModerators, moderators, PersistentChatRoomInformationObserver::OnModeratorsChanged);
        listChanged(oldBanned, bannedUsers, PersistentChatRoomInformationObserver::OnBannedUsersChanged);
    }
}
