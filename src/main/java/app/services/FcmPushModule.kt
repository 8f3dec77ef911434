/*
 * Service component whose initialize call creates the PushTokenManager; reading fcmPushDelegate
 * before initialize runs throws, because it is lateinit.
 */
package app.services

import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.fcm.PushTokenManager
import app.service.ServiceComponent

class FcmPushModule(serviceManager: JcfServiceManager) : ServiceComponent<Any>(serviceManager) {

    lateinit var fcmPushDelegate: PushTokenManager

    override fun initialize() {
        fcmPushDelegate = PushTokenManager()
    }
}
