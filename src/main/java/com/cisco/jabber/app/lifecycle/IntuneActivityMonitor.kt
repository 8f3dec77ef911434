/*
 * Watches activity creation across the whole app to keep the account tied to the Intune primary
 * user name. register attaches one lifecycle listener to the Application, and an atomic flag makes
 * repeated calls do nothing. When the launcher is created, the listener pushes the primary user
 * name into the config and system service managers. While an incoming call activity exists, h_2.c
 * receives an empty string and the ringtone for a pending push call starts; the name is passed
 * again when that activity is destroyed. Any other base activity opens the enrolment dialog when
 * no name is set.
 */
package com.cisco.jabber.app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.cisco.jabber.app.BaseActivity
import com.cisco.jabber.app.JabberLauncher
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.CallLauncher
import com.cisco.jabber.telephony.call.CallIncomingActivity
import com.cisco.jabber.utils.IntunePolicy
import com.cisco.jabber.utils.Logger
import com.microsoft.intune.mam.client.identity.h_2
import java.util.concurrent.atomic.AtomicBoolean

object IntuneActivityMonitor {
    private val registered = AtomicBoolean(false)

    fun register(context: Context) {
        // Only need to register callbacks with the app once
        if (registered.getAndSet(true)) return
        // The application context is cast because only Application offers lifecycle callback
        // registration.
        val app = context.applicationContext as Application
        app.registerActivityLifecycleCallbacks(ActivityLifecycleListener())
    }

    class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // The name is read on every creation, so a policy change takes effect at the next
            // activity.
            val primaryUserName = IntunePolicy.instance.getPrimaryUserName()
            if (activity is JabberLauncher) {
                // An empty or null name skips all updates, and the launcher still starts.
                if (!TextUtils.isEmpty(primaryUserName)) {
                    val map = hashMapOf("LastLoadedUserProfile" to primaryUserName)
                    JcfServiceManager.getInstance().getConfigManager().setMdmConfig(map)

                    JcfServiceManager.getInstance().getSystemServiceManager().setUserName(primaryUserName)

                    h_2.c(IntunePolicy.instance.getPrimaryUserName())
                    Logger.info(Logger.LoggerModule.JABBER, this, "onActivityCreated", "[JabberIntune]Set Jabber account to upn: ${primaryUserName}")
                }
            } else if (activity is CallIncomingActivity) {
                // Paired with onActivityDestroyed, which passes the primary user name back once
                // the call screen goes away.
                h_2.c("")
                playRingtoneForPushCall()
            } else if (activity is BaseActivity) {
                if (TextUtils.isEmpty(primaryUserName)) {
                    // No UPN means the device is not enrolled, so show the warning dialog
                    Logger.info(Logger.LoggerModule.JABBER, this, "onActivityCreated", "[JabberIntune]Device not enrolled, showing warning dialog")
                    IntuneMamNotManagedDialogActivity.launch(activity)
                }
            }
        }

        private fun playRingtoneForPushCall() {
            val intent: Intent? = CallLauncher.getLastIntent()
            // Both a pending conversation and a last launch intent are needed; otherwise nothing
            // plays.
            if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasPendingConversation() && intent != null) {
                val convId = intent.getStringExtra("CONVERSATION_ID")
                Logger.info(Logger.LoggerModule.JABBER, this, "playRingToneForPushCall", "[JabberIntune]convId: $convId")
                // A missing or empty CONVERSATION_ID extra leaves the ringtone off.
                if (!TextUtils.isEmpty(convId)) {
                    CallLauncher.playRingtone(convId)
                }
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (activity is CallIncomingActivity) {
                h_2.c(IntunePolicy.instance.getPrimaryUserName())
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    }
}
