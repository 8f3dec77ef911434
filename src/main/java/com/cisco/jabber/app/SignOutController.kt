/*
 * Coordinates signing out. It checks root policy and telephony state, reports telemetry, starts
 * the sign-out and shows loading UI. It then handles the sign-in listener callbacks by opening a
 * sign-in screen or posting a notification. requestSignOut shows a cannot-sign-out dialog and
 * listens for telephony status until the user confirms or a pending conversation appears. A
 * lifecycle listener held in the companion object, added by handleActiveCalls, marks the
 * configuration as changed once the service reports SIGNEDOUT, then removes itself on the main
 * thread.
 */
package com.cisco.jabber.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import app.compat.RootDetector
import app.lifecycle.DialogController as ConfigChangeTracker
import events.EventDispatcher
import app.notification.NotificationHelper
import app.startup.BaseActivity
import app.startup.DialogUtils
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet
import com.cisco.jabber.service.lifecycle.LifeCycleManager
import com.cisco.jabber.service.telemetry.TelemetryReporter
import com.cisco.jabber.service.telephony.CallLauncher
import com.cisco.jabber.service.telephony.TelephonyController
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.utils.JabberUtils

class SignOutController() : TelephonyFeatureSet.TelephonyStatusListener, LifeCycleManager.SignInListener {

    /**
     * Null when built with the no-argument constructor; performSignOut may fill it with the
     * current activity.
     */
    private var activity: BaseActivity? = null
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: Dialog? = null
    private var featureSet: TelephonyFeatureSet? = null

    constructor(activity: BaseActivity) : this() {
        this.activity = activity
    }

    /**
     * Sets featureSet, which onCannotSignOutConfirmed and onConversationsChanged dereference with
     * !!, so those callbacks rely on this method having run first.
     */
    fun requestSignOut() {
        showCannotSignOutDialog()
        featureSet = JcfServiceManager.getInstance().systemServiceManager.telephonyFeatureSet
        featureSet!!.addStatusListener(this)
    }

    /**
     * A forced request, or a rooted device where rooted devices are disallowed, signs out even
     * with a pending conversation. Otherwise it signs out only when none is pending, and does
     * nothing if one is.
     */
    fun handleSignOutRequest(force: Boolean) {
        var enforceCertVerification = false
        if (RootDetector.isRooted()) {
            enforceCertVerification = JcfServiceManager.getInstance().configManager.settingsDelegate.isRootedDeviceDisallowed
        }

        if (force || enforceCertVerification) {
            performSignOut()
        } else if (!getTelephonyService().hasPendingConversation()) {
            performSignOut()
        }
    }

    /**
     * True only when no conversation is pending and local conversations exist.
     */
    fun canSignOut(): Boolean {
        val telephonyService = getTelephonyService()
        return !telephonyService.hasPendingConversation() && telephonyService.hasLocalConversations()
    }

    fun isServiceReady(): Boolean {
        return JcfServiceManager.getInstance().lifeCycleManager.isServiceReady()
    }

    @SuppressLint("ImplicitSamInstance")
    private fun prepareSignOutUi() {
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                it.stopLoading()
                handler.post { registerForSignOut() }
            }
        }
    }

    /**
     * Removes this controller as a sign-in listener, undoing the registration made in
     * performSignOut.
     */
    private fun registerForSignOut() {
        JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager.removeSignInListener(this)
    }

    private fun showCannotSignOutDialog() {
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                dialog = DialogUtils.showIconResourceDialog(it, R.string.cannot_sign_out, R.string.sign_out_message) { dialog, id ->
                    onCannotSignOutConfirmed(dialog, id)
                }
            }
        }
    }

    /**
     * Stops listening for status and dismisses the stored dialog field rather than the dialog
     * passed in.
     */
    private fun onCannotSignOutConfirmed(dialog: DialogInterface, id: Int) {
        featureSet!!.removeStatusListener(this)
        this.dialog!!.dismiss()
    }

    fun showFileTransferBlocked() {
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                DialogUtils.showResourceMessage(it, R.string.cannot_sign_out, R.string.cannot_signout_for_filetransfer_message)
            }
        }
    }

    /**
     * If any call is ongoing, it opens the in-call screen for the first one and does not sign out.
     * Only with no calls does it add the state listener and sign out.
     */
    fun handleActiveCalls() {
        val telephonyService = getTelephonyService()
        val ongoingConversationIds = telephonyService.ongoingConversationIds
        if (ongoingConversationIds != null && ongoingConversationIds.size > 0) {
            val conversationId = ongoingConversationIds[0]
            val delegate: TelephonyConversationDelegate? = telephonyService.getOrCreateDelegateById(conversationId)
            if (delegate != null) {
                CallLauncher.launchCallInProgress(JabberApplication.getContext(), delegate.conversationId)
            }
        } else {
            JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager.addStateListener(stateListener)
            performSignOut()
        }
    }

    /**
     * The sign-in listener is added before prepareSignOut and signOut, so callbacks caused by the
     * sign-out reach this controller.
     */
    fun performSignOut() {
        NotificationHelper.cancelAllNotifications()

        TelemetryReporter.reportAppCrashed(false)
        TelemetryReporter.reportAppInUseEnd()

        val imService = JcfServiceManager.getInstance().systemServiceManager
        imService.lifeCycleManager.addSignInListener(this)
        imService.prepareSignOut()
        imService.signOut()

        // When the app is active it shows the signing-out loading UI; otherwise it posts
        // FinishOnSignOutEvent for the event bus subscribers.
        if (JabberUtils.isJabberActive()) {
            if (null == activity) { // Without an activity, fall back to the current one if it is a BaseActivity
                val currentActivity = JabberApplication.getCurrentActivity()
                if (currentActivity is BaseActivity) {
                    activity = currentActivity
                }
            }

            activity?.let {
                if (!it.isFinishing && !it.isDestroyed) {
                    it.startLoading(R.string.signing_out)
                }
            }
        } else {
            EventDispatcher.getDefault().post(FinishOnSignOutEvent())
        }
    }

    override fun notifyStatusChanged() {

    }

    /**
     * A pending conversation makes sign-out impossible, so the cannot-sign-out dialog is closed
     * and status listening stops.
     */
    override fun onConversationsChanged() {
        val telephonyService = getTelephonyService()
        if (telephonyService.hasPendingConversation()) {
            // Assumes requestSignOut set featureSet. The dialog exists only if it could be shown.
            dialog?.dismiss()
            featureSet!!.removeStatusListener(this)
        }
    }

    override fun onNeedUserEmail(statusCode: Long) {
        // Reads should_signout and resets it to FALSE once it has been found set. The value
        // matters only when the app is not active, where it decides whether a notification is
        // posted.
        val shouldSignOut = JcfServiceManager.getInstance().configManager.getConfig("should_signout", "FALSE").toBoolean()

        if (shouldSignOut) {
            JcfServiceManager.getInstance().configManager.setConfigValue("should_signout", "FALSE")
        }

        // Local copy so the null check smart-casts the mutable property.
        val activity = activity
        if (JabberUtils.isJabberActive() && activity != null) {
            prepareSignOutUi()
            Navigator.showSignInWithInputEmail(activity, statusCode)
        } else if (shouldSignOut) {
            // Example: app in background with should_signout TRUE posts a sign-in notification
            // with appsUrl 0 and the given status code.
            NotificationHelper.showSignInNotification(
                JabberApplication.getContext(),
                JabberApplication.getContext().getString(R.string.config_change_signout_notification),
                0L, statusCode, false
            )
        }
    }

    override fun onNeedCredentials(appsUrl: Long, userEmail: Long, isLoftMode: Boolean) {
        // Same flag handling as onNeedUserEmail; the credentials data is passed on to the sign-in
        // screen or the notification.
        val shouldSignOut = JcfServiceManager.getInstance().configManager.getConfig("should_signout", "FALSE").toBoolean()

        if (shouldSignOut) {
            JcfServiceManager.getInstance().configManager.setConfigValue("should_signout", "FALSE")
        }

        val activity = activity
        if (JabberUtils.isJabberActive() && activity != null) {
            prepareSignOutUi()
            Navigator.showSignInWithCredentials(activity, appsUrl, userEmail, isLoftMode)
        } else if (shouldSignOut) {
            NotificationHelper.showSignInNotification(
                JabberApplication.getContext(),
                JabberApplication.getContext().getString(R.string.config_change_signout_notification),
                appsUrl, userEmail, isLoftMode
            )
        }
    }

    override fun onNeedLocalAuthentication() {

    }

    companion object {

        /**
         * Reacts only to SIGNEDOUT. It flags the config change and posts the listener removal
         * rather than removing the listener during its own callback.
         */
        private fun onSignedOut(handler: Handler, state: LifeCycleState?) {
            if (LifeCycleState.SIGNEDOUT == state) {
                ConfigChangeTracker.getInstance().setConfigChanged(true)
                handler.post { unregisterStateListener() }
            }
        }

        /**
         * Unregisters the listener for the life cycle of the Jabber Service.
         */
        private fun unregisterStateListener() {
            JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager.removeStateListener(stateListener)
        }

        /**
         * A single shared instance, so the add in handleActiveCalls and the remove in
         * unregisterStateListener refer to the same object.
         */
        @SuppressLint("ImplicitSamInstance")
        private val stateListener: LifeCycleManager.LifeCycleStateListener

        private fun getTelephonyService(): TelephonyController {
            return JcfServiceManager.getInstance().telephonyServiceManager.telephonyController
        }

        /**
         * Builds the listener with a main-looper handler that onSignedOut uses to post its
         * removal.
         */
        init {
            val handler = Handler(Looper.getMainLooper())
            stateListener = LifeCycleManager.LifeCycleStateListener { state -> onSignedOut(handler, state) }
        }
    }
}
