/*
 * Turns the result of the server reachability check into a connection state event on the default
 * dispatcher. Reachable posts CONNECTED and unreachable posts IMPACTED.
 */
package com.cisco.jabber.service.im.jcf

import com.cisco.jabber.jcf.impresenceservicesmodule.CheckIMServersReachabilityResultCallback
import com.cisco.jabber.service.lifecycle.IMPConnectionState
import events.EventDispatcher

class ReachabilityResultCallback : CheckIMServersReachabilityResultCallback() {
    override fun OnCheckIMServersReachabilityCompleted(isReachable: Boolean) {
        if (isReachable) {
            EventDispatcher.getDefault().post(IMPConnectionState.CONNECTED)
        } else {
            EventDispatcher.getDefault().post(IMPConnectionState.IMPACTED)
        }
    }
}
