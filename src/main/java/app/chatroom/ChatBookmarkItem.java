/*
 * Wraps one PersistentChatBookmark for the room list and turns its change callbacks into app-bus
 * events. Every getter reads the bookmark live, except joinBlocked, which only this object holds.
 * The constructor registers the observer, so each item must be unobserved once it leaves the list.
 * A changed timestamp posts ContactJid because it changes the sort order, not only the row's
 * content.
 */
package app.chatroom;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.impresenceservicesmodule.MessageHint;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmark;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatBookmarkObserver;

import app.events.AppEventBus;

/**
 * One bookmarked room of the room list. It follows its bookmark until unobserve: a change the
 * room's row shows posts ChatJid, a new last message posts ContactJid so the row moves to its
 * sorted place.
 */
public class ChatBookmarkItem {

    private final PersistentChatBookmark bookmark;
    /**
     * Set when the server asked for the room's password; the row then shows the lock like a
     * password-protected room.
     */
    private boolean joinBlocked;

    /**
     * Callbacks for properties the row doesn't show are left empty, so those changes post nothing.
     */
    private final PersistentChatBookmarkObserver observer = new PersistentChatBookmarkObserver() {
        @Override
        public void OnAffiliationChanged() {
        }

        @Override
        public void OnAvatarChanged() {
        }

        @Override
        public void OnErrorInfoChanged() {
        }

        @Override
        public void OnIsFavoriteChanged() {
        }

        @Override
        public void OnIsNotifiableChanged() {
        }

        @Override
        public void OnIsP2PChatChanged() {
        }

        @Override
        public void OnIsReadChanged() {
            postRowChanged();
        }

        @Override
        public void OnIsSelfMentionedChanged() {
            postRowChanged();
        }

        @Override
        public void OnJIDChanged() {
            // getJid reads the bookmark live, so the event carries the new JID. The adapter
            // matches rows through the same getter, so it finds this row under the new JID.
            postRowChanged();
        }

        @Override
        public void OnLastMessageHintChanged() {
            postRowChanged();
        }

        @Override
        public void OnLastMessageUTCTimeStampChanged() {
            // The JID is read when the callback runs, so the event carries the current one.
            AppEventBus.getDefault().post(new ContactJid(getJid()));
        }

        @Override
        public void OnMutedChanged() {
            postRowChanged();
        }

        @Override
        public void OnNameChanged() {
            postRowChanged();
        }

        @Override
        public void OnNotificationOptionChanged() {
        }

        @Override
        public void OnSuppportMuteChanged() {
        }
    };

    public ChatBookmarkItem(@NonNull PersistentChatBookmark bookmark) {
        this.bookmark = bookmark;
        // Registering here means the bookmark keeps a reference to this item until unobserve runs.
        bookmark.addObserver(observer);
    }

    private void postRowChanged() {
        AppEventBus.getDefault().post(new ChatJid(getJid()));
    }

    /**
     * Stops following the bookmark; call it when the item leaves the list.
     */
    public void unobserve() {
        bookmark.removeObserver(observer);
    }

    public PersistentChatBookmark getBookmark() {
        return bookmark;
    }

    public String getJid() {
        return bookmark.getJID();
    }

    /**
     * A room's URI is its JID.
     */
    public String getUri() {
        return bookmark.getJID();
    }

    public String getName() {
        return bookmark.getName();
    }

    public boolean isPasswordProtected() {
        return bookmark.getIsPasswordProtected();
    }

    public boolean isSupportMute() {
        return bookmark.getSuppportMute();
    }

    public boolean isMuted() {
        return bookmark.getMuted();
    }

    public boolean isRead() {
        return bookmark.getIsRead();
    }

    public boolean isSelfMentioned() {
        return bookmark.getIsSelfMentioned();
    }

    public boolean isJoinBlocked() {
        return joinBlocked;
    }

    /**
     * Posts no event; a row already shown keeps its old lock until it is next bound.
     */
    public void setJoinBlocked(boolean joinBlocked) {
        this.joinBlocked = joinBlocked;
    }

    /**
     * The text of the room's last message, or "" before the first one.
     */
    public String getLastMessageText() {
        MessageHint hint = bookmark.getLastMessageHint();
        return hint != null && hint.getText() != null ? hint.getText() : "";
    }

    public long getLastMessageTime() {
        // This is the value the room list sorts on, larger first.
        return bookmark.getLastMessageUTCTimeStamp();
    }

    @NonNull
    @Override
    public String toString() {
        return "ChatBookmarkItem{jid=" + getJid() + ", name=" + getName() + ", read=" + isRead()
                + ", muted=" + isMuted() + ", joinBlocked=" + joinBlocked + "}";
    }
}
