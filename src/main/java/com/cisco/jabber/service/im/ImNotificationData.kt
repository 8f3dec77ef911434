/*
 * Holds the display data for one IM notification; the five-argument constructor sets messageId to
 * an empty string, and the image, avatar, alert and sticky fields are set after construction.
 */
package com.cisco.jabber.service.im

import android.text.TextUtils
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType

class ImNotificationData(
        val title: String,
        val msgText: String,
        val notificationId: Int,
        val uri: String,
        val messageId: String,
        val type: IMConversationType) {

    var imageBytes: ByteArray? = null
    var avatarUri: String? = null
    var alert: Boolean = false
    var sticky: Boolean = false

    constructor(
            title: String,
            msgText: String,
            notificationId: Int,
            uri: String,
            type: IMConversationType) : this(title, msgText, notificationId, uri, "", type)

    /**
     * Computed once on first access as the text after the first colon, so "a:b:c" gives "b:c" and
     * "x: hi" gives " hi" with its space kept; empty text and text with no colon come back
     * unchanged.
     */
    private val rawMsg: String by lazy {
        if (!TextUtils.isEmpty(msgText)) {
            val delimiterIndex = msgText.indexOf(':')
            if (delimiterIndex >= 0) {
                return@lazy msgText.substring(delimiterIndex + 1)
            }
            msgText
        } else {
            msgText
        }
    }
}
