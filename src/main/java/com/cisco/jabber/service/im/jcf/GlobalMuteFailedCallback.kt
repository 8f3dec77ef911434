/*
 * Posts the same GlobalMuteFailedEvent on the default dispatcher for both failed mutes and failed
 * unmutes. The error value is not passed on, so receivers can't tell the two cases apart.
 */
package com.cisco.jabber.service.im.jcf

import app.chatroom.GlobalMuteFailedEvent
import com.cisco.jabber.jcf.impresenceservicesmodule.PChatGlobalMuteError
import com.cisco.jabber.jcf.impresenceservicesmodule.PChatGlobalMuteFailedCallback
import events.EventDispatcher

class GlobalMuteFailedCallback : PChatGlobalMuteFailedCallback() {
    override fun OnGlobalMuteFailed(error: PChatGlobalMuteError) {
        EventDispatcher.getDefault().post(GlobalMuteFailedEvent())
    }

    override fun OnGlobalUnMuteFailed(error: PChatGlobalMuteError) {
        EventDispatcher.getDefault().post(GlobalMuteFailedEvent())
    }
}
