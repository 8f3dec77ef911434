/*
 * Forwards each room avatar update result, paired with its avatar id in an AvatarUpdateHolder, to
 * subscribers through the default event dispatcher.
 */
package com.cisco.jabber.service.im.jcf

import com.cisco.jabber.jcf.impresenceservicesmodule.UpdateAvataResult
import com.cisco.jabber.jcf.impresenceservicesmodule.UpdateRoomAvatarResultCallback
import conversation.AvatarUpdateHolder
import events.EventDispatcher

class RoomAvatarResultCallback : UpdateRoomAvatarResultCallback() {
    override fun OnRoomAvatarResultsReturned(avatarId: String, updateResult: UpdateAvataResult) {
        EventDispatcher.getDefault().post(AvatarUpdateHolder(avatarId, updateResult))
    }
}
