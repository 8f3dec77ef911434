// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

/** What the user may do in one conversation; it follows the conversation's type and the user's role. */
public class InstantMessageConversationCapabilities {
    private final List<InstantMessageConversationCapabilitiesObserver> observers = new ArrayList<>();
    private FileTransferCapStateType fileTransfer = FileTransferCapStateType.Enabled;
    private boolean addParticipants;
    private boolean kickParticipants;
    private boolean assignModerator;
    private boolean changeModerateMode;
    private boolean changeAnnouncementMode;
    private boolean editConversationTitle;
    private boolean muteConversation;

    InstantMessageConversationCapabilities() {
    }

    public void addObserver(InstantMessageConversationCapabilitiesObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(InstantMessageConversationCapabilitiesObserver observer) {
        observers.remove(observer);
    }

    public FileTransferCapStateType getFileTransfer() {
        return fileTransfer;
    }

    public boolean getAddParticipants() {
        return addParticipants;
    }

    public boolean getKickParticipants() {
        return kickParticipants;
    }

    public boolean getAssignModerator() {
        return assignModerator;
    }

    public boolean getChangeModerateMode() {
        return changeModerateMode;
    }

    public boolean getChangeAnnouncementMode() {
        return changeAnnouncementMode;
    }

    public boolean getEditConversationTitle() {
        return editConversationTitle;
    }

    public boolean getMuteConversation() {
        return muteConversation;
    }

    /** A conversation holds all its messages in memory: there are none to load. */
    public boolean getLoadOlderMessages() {
        return false;
    }

    public boolean getLoadNewerMessages() {
        return false;
    }

    /** Sets every value from the conversation's state; observers hear of those that changed. Returns whether any did. */
    boolean update(IMConversationType type, boolean moderator, boolean fileTransferAllowed) {
        boolean room = type == IMConversationType.PERSISTENT_GROUP_CHAT;
        FileTransferCapStateType newFileTransfer = fileTransferAllowed ? FileTransferCapStateType.Enabled : FileTransferCapStateType.None;
        boolean changed = false;
        if (newFileTransfer != fileTransfer) {
            fileTransfer = newFileTransfer;
            changed = true;
            for (InstantMessageConversationCapabilitiesObserver o : new ArrayList<>(observers)) {
                o.OnFileTransferChanged();
            }
        }
        boolean newAdd = !room || moderator;
        if (newAdd != addParticipants) {
            addParticipants = newAdd;
            changed = true;
            for (InstantMessageConversationCapabilitiesObserver o : new ArrayList<>(observers)) {
                o.OnAddParticipantsChanged();
            }
        }
        boolean newKick = room && moderator;
        if (newKick != kickParticipants) {
            kickParticipants = newKick;
            changed = true;
            for (InstantMessageConversationCapabilitiesObserver o : new ArrayList<>(observers)) {
                o.OnKickParticipantsChanged();
            }
        }
        boolean newAssign = room && moderator;
        boolean newEditTitle = type != IMConversationType.P2P_CHAT && (!room || moderator);
        // A room or a one-to-one chat may be muted; an ad hoc group chat may not.
        boolean newMute = type != IMConversationType.GROUP_CHAT;
        if (newAssign != assignModerator || newAssign != changeModerateMode || newAssign != changeAnnouncementMode
                || newMute != muteConversation || newEditTitle != editConversationTitle) {
            assignModerator = newAssign;
            changeModerateMode = newAssign;
            changeAnnouncementMode = newAssign;
            muteConversation = newMute;
            editConversationTitle = newEditTitle;
            changed = true;
            for (InstantMessageConversationCapabilitiesObserver o : new ArrayList<>(observers)) {
                o.OnInfoChanged();
            }
        }
        return changed;
    }
}
