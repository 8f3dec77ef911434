/*
 * Asks whether to keep or remove a stored certificate before a sign-out or a reset. createIntent
 * builds the launch intent only when a certificate exists, passing the title, message and button
 * text resource ids as extras. startSignOut and resetAccount launch this activity in that case and
 * otherwise act directly. The SECURE_MODE_FOR_SIGN_OUT extra decides whether a button press signs
 * out and finishes, or resets and shows a loading dialog.
 */
package com.cisco.jabber.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.cisco.im.intune.R
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.service.JcfServiceManager
import app.startup.DialogUtils

class SecureManagerActivity : DialogActivity() {

    /**
     * The loading dialog shown while a reset runs; onMAMDestroy may dismiss it.
     */
    private var dialog: Dialog? = null
    private var signingOut = false

    public override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        // Defaults to false, so a launch through resetAccount, which adds no extra, runs in reset
        // mode.
        signingOut = intent.getBooleanExtra("SECURE_MODE_FOR_SIGN_OUT", false)
    }

    override fun onClick(v: View) {
        // button1 is the "keep certificate" button, button2 the "remove certificate" button
        when {
            v.id == android.R.id.button1 -> {
                if (signingOut) {
                    JcfServiceManager.getInstance().systemServiceManager.signOut()
                    finish()
                } else {
                    JcfServiceManager.getInstance().systemServiceManager.resetAccount(true)
                }
            }
            // Both removal paths also mark the certificate as not kept, after the sign-out or
            // reset call.
            v.id == android.R.id.button2 -> {
                if (signingOut) {
                    JcfServiceManager.getInstance().systemServiceManager.signOut()
                    JcfServiceManager.getInstance().configManager.settingsDelegate.setCertificateKept(false)
                    finish()
                } else {
                    JcfServiceManager.getInstance().systemServiceManager.resetJabber()
                    JcfServiceManager.getInstance().configManager.settingsDelegate.setCertificateKept(false)
                }
            }
        }

        // In reset mode the activity stays open behind a loading dialog, shown after any click,
        // including clicks on other views. In sign-out mode the activity has already been
        // finished.
        if (!signingOut) {
            dialog = DialogUtils.showLoadingDialog(this, R.string.resetting_jabber)
        }
    }

    override fun onMAMDestroy() {
        super.onMAMDestroy()
        dialog?.let {
            // Dismisses only while the dialog is showing and the activity is neither finishing nor
            // destroyed; otherwise the reference is kept.
            if (it.isShowing && !isDestroyed && !isFinishing) {
                it.dismiss()
                dialog = null
            }
        }
    }

    companion object {
        /**
         * Create an Intent which shows the Certification Dialog
         */
        @JvmStatic
        fun createIntent(): Intent? {
            // Returns null when there is no certificate, and both callers then fall back to acting
            // without asking.
            return if (JcfServiceManager.getInstance().configManager.settingsDelegate.hasCertificate()) {
                Intent(JabberApplication.getContext(), SecureManagerActivity::class.java).apply {
                    // Needed because the intent is started from the application context, not from
                    // an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("title_id", R.string.keep_cert_title)
                    putExtra("message_id", R.string.keep_cert_content)
                    putExtra("button_positive_text_id", R.string.cert_keep_button)
                    putExtra("button_negative_text_id", R.string.cert_remove_button)
                }
            } else {
                null
            }
        }

        /**
         * Starts sign out.
         */
        @JvmStatic
        fun startSignOut() {
            createIntent()?.let {
                // Added to the shared intent so the activity runs in sign-out mode.
                it.putExtra("SECURE_MODE_FOR_SIGN_OUT", true)
                JabberApplication.getContext().startActivity(it)
            } ?: JcfServiceManager.getInstance().systemServiceManager.signOut()
        }

        /**
         * Starts the reset of the app; with no certificate there is nothing to ask.
         */
        @JvmStatic
        fun resetAccount() {
            createIntent()?.let {
                JabberApplication.getContext().startActivity(it)
            } ?: JcfServiceManager.getInstance().systemServiceManager.resetJabber()
        }
    }
}
