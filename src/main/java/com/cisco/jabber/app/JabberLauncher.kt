/*
 * Chooses the first screen at launch and then finishes itself. onMAMCreate drops duplicate
 * launcher starts, stops on a FIPS mode failure and resets configuration defaults. On rooted
 * devices it then either blocks behind RootDeviceDialog, warns with a two-button dialog, or
 * proceeds. proceedToApp routes to the EULA, welcome, home or sign-in screen.
 */
package com.cisco.jabber.app

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.FipsUtils
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.system.widgets.RootDeviceDialog
import com.cisco.jabber.utils.JabberUtils
import app.compat.RootDetector
import app.startup.DialogUtils
import app.startup.TapjackProtectedActivity

/**
 * The initial entry point activity for the application.  Responsible for determining whether to
 * show the EULA and/or the Welcome activities or take the user to the sign-in or chats activities
 * instead.
 */
class JabberLauncher : TapjackProtectedActivity(), RootDeviceDialog.RootDeviceListener {

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)

        // A launcher intent for a task that is already running just brings that task forward.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            // Only a MAIN action with the LAUNCHER category counts here; any other intent reaching
            // a non-root instance continues below.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null) {
                if (action == Intent.ACTION_MAIN) {
                    finish()
                    return
                }
            }
        }

        // The failure handler runs before finishing, and nothing else in the startup runs.
        if (FipsUtils.isFipsModeFailed()) {
            FipsUtils.failedSetFipsMode(this)
            finish()
            return
        }

        JabberUtils.resetConfigDefaults()

        if (RootDetector.isRooted()) {
            if (JcfServiceManager.getInstance().configManager.settingsDelegate.isRootedDeviceDisallowed) {
                // The stub layout stays behind the dialog, and this path never enters the app.
                setContentView(R.layout.activity_stub)
                // On recreation the fragment manager restores the existing dialog, so a new one is
                // shown only on a fresh start.
                if (savedInstanceState == null) {
                    val dialog = RootDeviceDialog()
                    dialog.show(supportFragmentManager, "Rooted_Device_Disallow_Tag")
                }
            } else {
                if (JcfServiceManager.getInstance().configManager.settingsDelegate.isWaningRootDevice) {
                    setContentView(R.layout.activity_stub)
                    showRootWarningDialog()
                } else {
                    proceedToApp()
                }
            }
        } else {
            proceedToApp()
        }
    }

    /**
     * Callback from RootDeviceDialog; the launcher simply finishes.
     */
    override fun onTimeExpired() {
        finish()
    }

    private fun proceedToApp() {
        val signInManager = JcfServiceManager.getInstance().systemServiceManager.lifeCycleManager

        // The order sets priority: EULA not accepted wins over a welcome version mismatch, which
        // wins over sign-in state. For example, an accepted EULA, welcome version "7" and a
        // signed-in user lead to the home screen.
        when {
            isDeviceCompromised -> Navigator.showEula(this)
            isUnsupportedVersion -> Navigator.showWelcome(this)
            signInManager.isSignedIn ->
                Navigator.showHomeActivity(this)

            else -> Navigator.showSignIn(this)
        }

        // Finishing removes the launcher from the back stack once the next screen has been
        // started.
        finish()
    }

    private val isDeviceCompromised: Boolean
        get() = JabberUtils.isEulaNotAccepted()

    /**
     * True whenever the stored welcome version is anything other than the string "7", including
     * null.
     */
    private val isUnsupportedVersion: Boolean
        get() = !TextUtils.equals(
                "7",
                JcfServiceManager.getInstance().configManager.settingsDelegate.welcomeVersion
            )

    @SuppressLint("ImplicitSamInstance")
    private fun showRootWarningDialog() {
        val dialog = DialogUtils.createTwoButtonDialog(
            this,
            getString(R.string.dialog_root_device_warning_title),
            getString(R.string.dialog_root_device_warning_msg),
            getString(R.string.button_continue),
            getString(R.string.quit),
            DialogInterface.OnClickListener { dialogInterface: DialogInterface,
                                              which: Int ->
                onRootWarningContinue(dialogInterface, which)
            },
            DialogInterface.OnClickListener { dialogInterface: DialogInterface,
                                              which: Int ->
                onRootWarningQuit(dialogInterface, which)
            })
        // Not cancelable, so the user must choose either continue or quit.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun onRootWarningContinue(dialogInterface: DialogInterface, which: Int) {
        // Clearing this setting means later launches on this rooted device skip the warning and go
        // straight to proceedToApp.
        JcfServiceManager.getInstance().configManager.settingsDelegate.setWaningRootDevice(false)
        dialogInterface.dismiss()
        proceedToApp()
    }

    private fun onRootWarningQuit(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        finish()
    }
}
