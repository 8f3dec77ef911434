/*
 * Resets all app data and then terminates the process. quitAndClearData runs the reset on the IO
 * dispatcher. It then switches to the main thread to remove the caller's sign-in listener, mark
 * telephony as quitting, finish the activity and call System.exit.
 */
package com.cisco.jabber.app

import android.app.Activity
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.lifecycle.LifeCycleManager
import com.cisco.jabber.utils.Logger
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.startup.DynamicUIUtil

object QuitJabberTask {

    @JvmStatic
    fun quitAndClearData(activity: Activity, signOutFlowListener: LifeCycleManager.SignInListener) {
        MainScope().launch(Dispatchers.IO) {

            Logger.debug(
                Logger.LoggerModule.JABBER,
                this,
                "quitJabberAndClearData()",
                "clearing jabberData")
            // The blocking reset runs off the main thread, and the UI teardown waits until it
            // returns.
            JcfServiceManager.getInstance().systemServiceManager.resetJabber()

            withContext(Dispatchers.Main) {
                Logger.debug(
                    Logger.LoggerModule.JABBER,
                    this,
                    "quitJabberAndClearData()",
                    "jabberData cleared. Quit jabber.")

                //remove SignIn listener
                JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager.removeSignInListener(signOutFlowListener)
                // Set before the activity finishes and the process exits, so anything that reads
                // this flag during shutdown sees the app as quitting.
                JcfServiceManager.getInstance().telephony.isAppQuitting = true
                Logger.info(Logger.LoggerModule.LIFECYCLE, this, "exitApp", null)
                // finish UI activity.
                activity.finish()
                // If treatment needs to be performed on objects, take care of it.
                System.runFinalization()
                //Terminate the runtime.
                System.exit(0)
                // Should be unreachable.
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }
        }
    }
}
