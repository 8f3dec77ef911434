/*
 * Keeps a view of one persistent chat room backed by a PersistentChatRoomInformation. The
 * constructor copies its URI, name, subject and flags into fields and registers an observer that
 * updates some of them as the room changes. The member, admin, moderator and banned lists are
 * instead read live from the room info on each call. Changes to the member, admin or moderator
 * lists are forwarded to an optional RefreshListener. unregisterObserver ends the room info's
 * callbacks into this object.
 */
package app.chatroom;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformation;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformationObserver;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomParticipants {

    private PersistentChatRoomInformation roomInfo;
    private String uri;
    private String name;
    private String subject;
    private String initial;
    private ChatRoomAccessType accessType;
    private PersistentChatRoomAffiliation affiliation;
    private boolean hasPassword;
    private boolean joined;
    private boolean isOwner;
    private boolean canAdminJoin;
    private boolean isMember;
    private int colorValue;
    private RefreshListener refreshListener;

    /**
     * Only URI, name, subject, password flag, joined state and access type are mirrored. The
     * affiliation, admin-join and participant-limit callbacks are empty, so affiliation, isOwner
     * and canAdminJoin keep their construction-time values. Updates go through the public setters,
     * so a rename also recomputes initial and color, but none of them notify the refresh listener.
     */
    private PersistentChatRoomInformationObserver observer = new PersistentChatRoomInformationObserver() {
        @Override
        public void OnUriChanged() {
            setUri(roomInfo.getUri());
        }

        @Override
        public void OnNameChanged() {
            setName(roomInfo.getName());
        }

        @Override
        public void OnSubjectChanged() {
            setSubject(roomInfo.getSubject());
        }

        @Override
        public void OnHasPasswordChanged() {
            setHasPassword(roomInfo.getHasPassword());
        }

        @Override
        public void OnPasswordChanged() {
        }

        @Override
        public void OnJoinedChanged() {
            setJoined(roomInfo.getJoined());
        }

        @Override
        public void OnCurrentMaxParticipantsChanged() {
        }

        @Override
        public void OnMaxParticipantLimitChanged() {
        }

        @Override
        public void OnAccessTypeChanged() {
            setAccessType(roomInfo.getAccessType());
        }

        @Override
        public void OnAffiliationChanged() {
        }

        @Override
        public void OnMembersChanged(ContactVector added, ContactVector removed) {
            Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, ChatRoomParticipants.class, "OnMembersChanged", "Room Name:" + roomInfo.getUri() + " Size:" + roomInfo.getMembers().size());
            // Refreshes only when at least one vector is non-null and non-empty; if both are null
            // or empty, the change is logged and otherwise ignored.
            if ((null != added && !added.isEmpty()) || (null != removed && !removed.isEmpty())) {
                notifyRefresh();
            }
        }

        @Override
        public void OnAdminUsersChanged(ContactVector added, ContactVector removed) {
            Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, ChatRoomParticipants.class, "OnAdminUsersChanged", "Room Name:" + roomInfo.getUri() + " Size:" + roomInfo.getAdminUsers().size());
            if ((null != added && !added.isEmpty()) || (null != removed && !removed.isEmpty())) {
                notifyRefresh();
            }
        }

        @Override
        public void OnModeratorsChanged(ContactVector added, ContactVector removed) {
            Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, ChatRoomParticipants.class, "OnModeratorsChanged", "Room Name:" + roomInfo.getUri() + " Size:" + roomInfo.getModerators().size());
            if ((null != added && !added.isEmpty()) || (null != removed && !removed.isEmpty())) {
                notifyRefresh();
            }
        }

        // Banned-user changes are logged but never trigger a refresh, so the listener is not told
        // when getBannedUsers would return a different list.
        @Override
        public void OnBannedUsersChanged(ContactVector added, ContactVector removed) {
            Logger.info(Logger.LoggerModule.PERSISTENT_CHAT, ChatRoomParticipants.class, "OnBannedUsersChanged", "Room Name:" + roomInfo.getUri() + "Size:" + roomInfo.getBannedUsers().size());
        }

        @Override
        public void OnCanAdminJoinRoomChanged() {
        }
    };

    /**
     * With a null room info the constructor returns at once. No observer is registered, strings
     * stay null, flags stay false and color stays 0, and the list getters return empty lists.
     */
    public ChatRoomParticipants(final PersistentChatRoomInformation roomInfo) {
        this.roomInfo = roomInfo;

        if (null == this.roomInfo) {
            return;
        }

        this.uri = this.roomInfo.getUri();
        this.name = this.roomInfo.getName();
        // Initial and color derive from the name, e.g. "  design team" gives initial "D"; setName
        // repeats the same derivation.
        this.initial = AvatarColors.initialOf(this.name);
        this.colorValue = AvatarColors.colorFor(this.name);
        // The subject is stored trimmed with null turned into "", while name and URI are stored as
        // returned.
        this.subject = normalize(this.roomInfo.getSubject());
        this.hasPassword = this.roomInfo.getHasPassword();
        this.joined = this.roomInfo.getJoined();
        this.accessType = this.roomInfo.getAccessType();
        this.affiliation = this.roomInfo.getAffiliation();
        // Member, admin and owner affiliations all count as membership.
        this.isMember = this.roomInfo.getAffiliation() == PersistentChatRoomAffiliation.AffiliationMember || this.roomInfo.getAffiliation() == PersistentChatRoomAffiliation.AffiliationAdmin || this.roomInfo.getAffiliation() == PersistentChatRoomAffiliation.AffiliationOwner;
        // From here on the room info may call the observer, which writes into this object's
        // fields; it stays registered until unregisterObserver.
        this.roomInfo.addObserver(this.observer);
        this.canAdminJoin = this.roomInfo.getCanAdminJoinRoom();
        this.isOwner = roomInfo.getAffiliation() == PersistentChatRoomAffiliation.AffiliationOwner;
    }

    /**
     * Turns null into "" and trims surrounding whitespace, e.g. " Weekly sync " becomes "Weekly
     * sync".
     */
    private String normalize(String value) {
        if (null == value) {
            return "";
        }
        return value.trim();
    }

    /**
     * Does nothing when no listener is set, so after clearRefreshListener list changes are still
     * logged but nobody is told.
     */
    private void notifyRefresh() {
        if (null != this.refreshListener) {
            this.refreshListener.refresh();
        }
    }

    public void setUri(String roomUri) {
        this.uri = roomUri;
    }

    /**
     * The null check covers a null room info, where the constructor registered nothing.
     */
    public void unregisterObserver() {
        if (null != this.roomInfo && null != this.observer) {
            this.roomInfo.removeObserver(this.observer);
        }
    }

    /**
     * Drops only the listener; the observer stays registered and fields keep updating until
     * unregisterObserver.
     */
    public void clearRefreshListener() {
        this.refreshListener = null;
    }

    public ChatRoomAccessType getAccessType() {
        return this.accessType;
    }

    /**
     * Reads the room's current admin list on every call instead of a stored copy. Returns a new
     * empty list when the room info or its vector is null, otherwise the result of
     * ChatUtils.toUniqueContactList.
     */
    public List<Contact> getAdminUsers() {
        List<Contact> modUserList = new ArrayList<>();
        if (null != this.roomInfo) {
            ContactVector modUsers = this.roomInfo.getAdminUsers();
            if (null == modUsers) {
                return modUserList;
            }

            return ChatUtils.toUniqueContactList(modUsers);
        }

        return modUserList;
    }

    /**
     * Same live-read pattern as getAdminUsers, applied to banned users.
     */
    public List<Contact> getBannedUsers() {
        List<Contact> bannedList = new ArrayList<>();
        if (null != this.roomInfo) {
            ContactVector banUsers = this.roomInfo.getBannedUsers();
            if (null == banUsers) {
                return bannedList;
            }

            return ChatUtils.toUniqueContactList(banUsers);
        }
        return bannedList;
    }

    /**
     * Construction-time value, since OnCanAdminJoinRoomChanged is empty.
     */
    public boolean getCanAdminJoin() {
        return this.canAdminJoin;
    }

    public String getInitial() {
        return this.initial;
    }

    public int getColor() {
        return this.colorValue;
    }

    /**
     * Same live-read pattern as getAdminUsers, applied to members.
     */
    public List<Contact> getMembers() {
        List<Contact> memberList = new ArrayList<>();
        if (null != this.roomInfo) {
            ContactVector members = this.roomInfo.getMembers();
            if (null == members) {
                return memberList;
            }

            return ChatUtils.toUniqueContactList(members);
        }
        return memberList;
    }

    /**
     * Same live-read pattern as getAdminUsers, applied to moderators.
     */
    public List<Contact> getModerators() {
        List<Contact> modList = new ArrayList<>();
        if (null != this.roomInfo) {
            ContactVector modsUser = this.roomInfo.getModerators();
            if (null == modsUser) {
                return modList;
            }

            return ChatUtils.toUniqueContactList(modsUser);
        }
        return modList;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Construction-time value, since OnAffiliationChanged leaves it untouched.
     */
    public PersistentChatRoomAffiliation getAffiliation() {
        return this.affiliation;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * True only for the owner affiliation seen at construction; later affiliation changes do not
     * update it.
     */
    public boolean isOwner() {
        return this.isOwner;
    }

    public boolean isJoined() {
        return this.joined;
    }

    public void setAccessType(ChatRoomAccessType newAccessType) {
        this.accessType = newAccessType;
    }

    public void setHasPassword(boolean newHasPassword) {
        this.hasPassword = newHasPassword;
    }

    public void setJoined(boolean newJoined) {
        this.joined = newJoined;
    }

    /**
     * Also called by OnNameChanged; recomputes initial and color so the avatar follows the new
     * name.
     */
    public void setName(String newName) {
        this.name = newName;
        this.initial = AvatarColors.initialOf(this.name);
        this.colorValue = AvatarColors.colorFor(this.name);
    }

    public void setRefreshListener(RefreshListener mRefreshListener) {
        this.refreshListener = mRefreshListener;
    }

    public void setSubject(String newSubject) {
        this.subject = normalize(newSubject);
    }

    /**
     * Called synchronously inside the member, admin and moderator change callbacks. It carries no
     * detail of what changed; the new state is available from the list getters.
     */
    public interface RefreshListener {
        public void refresh();
    }

}
