// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum InformationMessageType {
    Unsupported,
    NoMoreMessages,
    RoomCreated,
    ConversationTitleUpdatedMessage,
    IMServerLoggingEnabled,
    GroupChatInviteDeclined,
    GroupChatRoomExpired,
    GroupChatSessionConflict,
    IMToBlockedUser,
    RemotePolicyFailure,
    RemotePolicyFailureForDomain,
    RemotePolicyFailureForSecurityPeer,
    RemotePolicyFailureForSecuritySelf,
    RoomAvatarUpdated,
    SendIMPolicyFailure,
    SendingFailure,
    SendingFailure_InvalidContent,
    SendingGroupChatFailure,
    AnnouncementSet,
    AnnouncementUnset;
}
