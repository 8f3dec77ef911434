/*
 * Builds the one-line chat notice for a participant event in a conversation, such as a join, a
 * leave or a deleted message. The event type, the acted-on participant and the self-left flag are
 * read from the message once in init. getDisplayText then picks a string resource by mode, by
 * event type, by whether sender and object are the same participant, and by whether the current
 * user is the sender or the object. It finally appends the event time.
 */
package com.cisco.jabber.service.im.data

import android.content.Context
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessage
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessageType
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.utils.ChatDateFormatter
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils

/**
 * The ParticipantEventChatMsg entity represents a event in the chat, includes Joins, Leaves, DeleteMsgs, etc
 */
class ParticipantEventChatMsg(message: ParticipantEventMessage) : InstantParticipantMsg<ParticipantEventMessage>(message) {

    /**
     * Truncated once at construction; senderName comes from the base class, which is already
     * initialized when this runs.
     */
    private val limitedSenderName: String = JabberUtils.truncateForDisplay(senderName)
    private val objectName: String
    private val objectUri: String?
    private val eventType: ParticipantEventMessageType?
    val isSelfLeft: Boolean

    override fun getDisplayText(context: Context): String {
        var result: String? = ""
        // Equal URIs mean the sender acted on themselves, such as joining or leaving on their own,
        // rather than acting on someone else.
        val isEquals = senderUri == objectUri
        // Outside teams mode only Joined and Left produce text, each split on whether the current
        // user is the sender; other events leave result empty.
        if (!ChatUtils.isTeamsMode()) {
            if (eventType == ParticipantEventMessageType.Joined) {
                result = if (isSelf) {
                    context.getString(R.string.imp_chat_group_self_joined)
                } else {
                    context.getString(R.string.imp_chat_group_user_joined, limitedSenderName)
                }
            } else if (eventType == ParticipantEventMessageType.Left) {
                result = if (isSelf) {
                    context.getString(R.string.imp_chat_group_self_left)
                } else {
                    context.getString(R.string.imp_chat_group_user_left, limitedSenderName)
                }
            }
        } else {
            // In teams mode each of Joined, Left and DeleteMessage splits first on isEquals, then
            // on whether the current user sent the event, and finally on whether the object is the
            // current user.
            if (eventType == ParticipantEventMessageType.Joined) {
                //add self or add other
                result = if (isEquals) {
                    if (isSelf) {
                        context.getString(R.string.teams_chat_self_joined)
                    } else {
                        context.getString(R.string.teams_chat_user_joined, limitedSenderName)
                    }
                } else {
                    if (isSelf) {
                        //you add user2
                        context.getString(R.string.imp_chat_group_you_added_user,
                                objectName)
                    } else {
                        // When someone else acted on the current user, the text names the
                        // current user as the target. Otherwise the object's display name is used.
                        if (ContactUtils.isSelfUri(objectUri)) {
                            //user1 add you
                            context.getString(R.string.imp_chat_group_user_added_you,
                                    limitedSenderName)
                        } else {
                            //user1 add user2
                            context.getString(R.string.imp_chat_group_user1_added_user2,
                                    limitedSenderName, objectName)
                        }
                    }
                }
            } else if (eventType == ParticipantEventMessageType.Left) {
                result = if (isEquals) {
                    //delete self or delete other
                    if (isSelf) {
                        context.getString(R.string.teams_chat_self_left)
                    } else {
                        context.getString(R.string.teams_chat_user_left, limitedSenderName)
                    }
                } else {
                    if (isSelf) {
                        //you delete user2
                        context.getString(R.string.imp_chat_group_you_removed_user,
                                objectName)
                    } else {
                        if (ContactUtils.isSelfUri(objectUri)) {
                            //user1 delete you
                            context.getString(R.string.imp_chat_group_user_removed_you,
                                    limitedSenderName)
                        } else {
                            //user1 delete user2
                            context.getString(R.string.imp_chat_group_user1_removed_user2,
                                    limitedSenderName, objectName)
                        }
                    }
                }
            } else if (eventType == ParticipantEventMessageType.DeleteMessage) {
                // Deletions follow the same pattern, with objectName naming whose message was
                // removed.
                result = if (isEquals) {
                    //delete self message or delete other message
                    if (isSelf) {
                        context.getString(R.string.imp_chat_group_self_deleted_message)
                    } else {
                        context.getString(R.string.imp_chat_group_user_deleted_message,
                                limitedSenderName)
                    }
                } else {
                    if (isSelf) {
                        //me delete other1 message
                        context.getString(R.string.imp_chat_group_you_deleted_user_message,
                                objectName)
                    } else {
                        if (ContactUtils.isSelfUri(objectUri)) {
                            //other delete me message
                            context.getString(R.string.imp_chat_group_user1_deleted_your_message,
                                    limitedSenderName)
                        } else {
                            //other1 delete other2 message
                            context.getString(R.string.imp_chat_group_user1_deleted_user2_message,
                                    limitedSenderName, objectName)
                        }
                    }
                }
            }
        }

        // Event types without text stay empty and get no time suffix. The timestamp is in
        // milliseconds and is divided by 1000 before formatting, so 90000 becomes 90.
        if (!TextUtils.isEmpty(result)) {
            result += " " + ChatDateFormatter.formatDateAndTime(context, getUtcTimestamp() / 1000)
        }
        return result!!
    }

    override fun getType(): IChatMsg.MessageTypes {
        return IChatMsg.MessageTypes.PARTICIPANT_MESSAGE
    }

    init {
        // A missing object participant leaves objectName empty and objectUri null.
        objectName = message.objectParticipant?.displayName ?: ""
        objectUri = message.objectParticipant?.uri
        eventType = message.eventType
        // True only when the current user is the sender of a Left event.
        isSelfLeft = isSelf && eventType == ParticipantEventMessageType.Left
    }
}
