// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * Observer of one bookmark (PersistentChatBookmark.addObserver).
 */
public interface PersistentChatBookmarkObserver {
    void OnAffiliationChanged();

    void OnAvatarChanged();

    void OnErrorInfoChanged();

    void OnIsFavoriteChanged();

    void OnIsNotifiableChanged();

    void OnIsP2PChatChanged();

    void OnIsReadChanged();

    void OnIsSelfMentionedChanged();

    void OnJIDChanged();

    void OnLastMessageHintChanged();

    void OnLastMessageUTCTimeStampChanged();

    void OnMutedChanged();

    void OnNameChanged();

    void OnNotificationOptionChanged();

    void OnSuppportMuteChanged();
}
