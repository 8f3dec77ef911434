// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A room the user has joined and keeps in the list: its JID and name, whether it is read, muted, a favourite,
 * the last message and the unread count. PersistentChatRooms changes it and the observers hear of each change.
 */
public class PersistentChatBookmark {
    private final String jid;
    private String name;
    private PersistentChatRoomAffiliation affiliation;
    private boolean read = true;
    private boolean favorite;
    private boolean notifiable = true;
    private boolean p2pChat;
    private boolean selfMentioned;
    private boolean muted;
    private boolean suppportMute = true;
    private boolean passwordProtected;
    private String remoteContactId = "";
    private NotificationOption notificationOption = NotificationOption.UseGlobal;
    private MessageHint lastMessageHint;
    private long lastMessageUTCTimeStamp;
    private int numberOfParticipants;
    private int unreadMessageCount;
    private ThumbnailInfo avatar;
    private final List<PersistentChatBookmarkObserver> observers = new ArrayList<>();

    PersistentChatBookmark(String jid, String name, PersistentChatRoomAffiliation affiliation, int numberOfParticipants,
                           boolean passwordProtected) {
        this.jid = jid;
        this.name = name == null ? "" : name;
        this.affiliation = affiliation;
        this.numberOfParticipants = numberOfParticipants;
        this.passwordProtected = passwordProtected;
    }

    public void addObserver(PersistentChatBookmarkObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PersistentChatBookmarkObserver observer) {
        observers.remove(observer);
    }

    private List<PersistentChatBookmarkObserver> observers() {
        return new ArrayList<>(observers);
    }

    public String getJID() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public PersistentChatRoomAffiliation getAffiliation() {
        return affiliation;
    }

    public boolean getIsRead() {
        return read;
    }

    public boolean getIsFavorite() {
        return favorite;
    }

    public boolean getIsNotifiable() {
        return notifiable;
    }

    public boolean getIsP2PChat() {
        return p2pChat;
    }

    public boolean getIsSelfMentioned() {
        return selfMentioned;
    }

    public boolean getMuted() {
        return muted;
    }

    public boolean getSuppportMute() {
        return suppportMute;
    }

    public boolean getIsPasswordProtected() {
        return passwordProtected;
    }

    public String getRemoteContactId() {
        return remoteContactId;
    }

    public NotificationOption getNotificationOption() {
        return notificationOption;
    }

    public MessageHint getLastMessageHint() {
        return lastMessageHint;
    }

    /** Milliseconds since 1970 (UTC) of the room's last message; 0 before the first one. */
    public long getLastMessageUTCTimeStamp() {
        return lastMessageUTCTimeStamp;
    }

    public int GetNumberOfParticipants() {
        return numberOfParticipants;
    }

    int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /** Marks the room's messages as read. */
    public void MarkAsRead() {
        boolean wasUnread = unreadMessageCount > 0 || selfMentioned;
        unreadMessageCount = 0;
        if (selfMentioned) {
            selfMentioned = false;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnIsSelfMentionedChanged();
            }
        }
        if (!read) {
            read = true;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnIsReadChanged();
            }
        }
        if (wasUnread) {
            PersistentChatRooms.get().bookmarkUnreadCountChanged();
        }
    }

    /** A new message in the room (PersistentChatRooms.roomMessageReceived). */
    void messageReceived(MessageHint hint, long utcTimeStamp, boolean mentionsSelf) {
        unreadMessageCount++;
        if (hint != null) {
            lastMessageHint = hint;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnLastMessageHintChanged();
            }
        }
        if (utcTimeStamp != lastMessageUTCTimeStamp) {
            lastMessageUTCTimeStamp = utcTimeStamp;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnLastMessageUTCTimeStampChanged();
            }
        }
        if (mentionsSelf && !selfMentioned) {
            selfMentioned = true;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnIsSelfMentionedChanged();
            }
        }
        if (read) {
            read = false;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnIsReadChanged();
            }
        }
    }

    /** Marks the room as a favorite, through its open conversation when there is one. */
    public void SetAsFavorite(boolean favorite) {
        InstantMessageConversation room = SFHelper.getIMConversationService().getConversationByUri(jid);
        if (room != null) {
            room.SetAsFavorite(favorite);
        } else {
            PersistentChatRooms.get().setRoomFavorite(jid, favorite);
        }
    }

    public void Mute() {
        mute(true);
    }

    public void Unmute() {
        mute(false);
    }

    private void mute(boolean mute) {
        InstantMessageConversation room = SFHelper.getIMConversationService().getConversationByUri(jid);
        if (room != null) {
            if (mute) {
                room.Mute();
            } else {
                room.Unmute();
            }
        } else {
            PersistentChatRooms.get().setRoomMuted(jid, mute);
        }
    }

    void setMuted(boolean value) {
        if (muted != value) {
            muted = value;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnMutedChanged();
            }
        }
    }

    void setNotificationOption(NotificationOption option) {
        if (option != null && option != notificationOption) {
            notificationOption = option;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnNotificationOptionChanged();
            }
        }
    }

    void setIsFavorite(boolean value) {
        if (favorite != value) {
            favorite = value;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnIsFavoriteChanged();
            }
        }
    }

    /** Takes over the room's name, affiliation and size from the server. */
    void update(String newName, PersistentChatRoomAffiliation newAffiliation, int participants, boolean password) {
        numberOfParticipants = participants;
        passwordProtected = password;
        if (!Objects.equals(name, newName)) {
            name = newName;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnNameChanged();
            }
        }
        if (affiliation != newAffiliation) {
            affiliation = newAffiliation;
            for (PersistentChatBookmarkObserver observer : observers()) {
                observer.OnAffiliationChanged();
            }
        }
    }

    /** The room's picture, or null while it has none. */
    public ThumbnailInfo getAvatar() {
        return avatar;
    }

    void setAvatar(ThumbnailInfo avatar) {
        this.avatar = avatar;
    }
}
