/*
 * Runs the prompts for secure phone verification. When the telephony service reports that a
 * connection needs an authentication string, it shows a dialog for typing one and hands the code
 * to the telephony controller for enrollment. Later failure callbacks pick one of four dialogs: an
 * input-error dialog that leads back to the prompt, an admin-action message, a generic error, or a
 * registered-elsewhere dialog that offers to select the softphone device. All of these share one
 * dialog field, and each new dialog dismisses the previous one first. A counter shared by all
 * instances records prompt answers, so an enrollment failure reports an input error only after the
 * user has answered.
 */
package com.cisco.jabber.app

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.compat.KeyboardUtils
import app.notification.NotificationHelper
import app.startup.DialogUtils
import app.telephony2.TelephonyServiceListener
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.CallLauncher
import com.cisco.jabber.service.telephony.TelephonyController
import com.cisco.jabber.utils.JabberUtils
import com.microsoft.intune.mam.client.widget.MAMEditText

class PhoneVerificationController(private val activity: Activity) : TelephonyServiceListener {

    /**
     * Fetched once at construction and used for the failure reason, for enrollment and for
     * selecting the softphone device.
     */
    private val telephonyDelegate: TelephonyController = JcfServiceManager.getInstance().telephonyServiceManager.telephonyController
    private val handler = Handler()
    /**
     * Reopens the code prompt; cancelPendingRetry removes any posted instance of it from the
     * handler's queue.
     */
    private val retryRunnable = Runnable { onRetry() }
    /**
     * The single dialog this controller currently shows, of whatever kind; dismissDialog closes it
     * and sets it back to null.
     */
    private var dialog: Dialog? = null
    /**
     * True from the moment the code prompt is built until it is dismissed or cancelled; error and
     * registered-elsewhere dialogs leave it unchanged.
     */
    private var dialogActive = false
    /**
     * showError compares incoming messages against this value; the prompt and registered-elsewhere
     * dialogs reset it.
     */
    private var lastError: String? = null

    /**
     * Consumes the enrollment-required flag. The prompt appears only if the current failure reason
     * is still CapfAuthenticationStringRequired, but the flag is cleared either way, so each flag
     * produces at most one check.
     */
    fun checkPendingPrompt() {
        val tcsm = JcfServiceManager.getInstance().telephonyServiceManager.callStateManager
        if (tcsm.isCapfEnrollmentRequired) {
            if (telephonyDelegate.getConnectionFailureReason() == TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired) {
                showCodeInputDialog()
            }
            tcsm.isCapfEnrollmentRequired = false
        }
    }

    fun cancelPendingRetry() {
        handler.removeCallbacks(retryRunnable)
    }

    private fun onRetry() {
        showCodeInputDialog()
    }

    private fun showCodeInputDialog() {
        // Rebuilds unless the code prompt is both showing and active. Example: an error dialog is
        // on screen, so dialog is non-null and showing but dialogActive is false; the condition
        // holds, the error dialog is dismissed and the prompt is built.
        if (dialog == null || !dialog!!.isShowing || !dialogActive) {
            dismissDialog()
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.secure_phone_verification_title)
            builder.setMessage(R.string.secure_phone_verification_msg_input_code)
            val input = MAMEditText(activity)
            builder.setView(input)
            builder.setPositiveButton(R.string.ok) { dialog, which -> onInputConfirmed(input, dialog, which) }
            builder.setNegativeButton(R.string.cancel) { dialog, which -> onInputCancelled(dialog, which) }
            val alertDialog = builder.show()
            // The buttons exist only after show(), so this must follow builder.show(). OK starts
            // disabled until InputTextWatcher sees text.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            input.id = R.id.secure_phone_verification_msg_input_code
            input.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus -> onInputFocusChanged(alertDialog, view, hasFocus) }
            input.addTextChangedListener(InputTextWatcher(alertDialog, input))
            dialog = alertDialog
            dialogActive = true
            // A dismiss or a back-press cancel clears dialogActive, which lets the next request
            // rebuild the prompt.
            dialog!!.setOnDismissListener { dialog -> onPromptDismissed(dialog) }
            dialog!!.setOnCancelListener { dialog -> onPromptCancelled(dialog) }
            lastError = ""
        }
    }

    /**
     * Counts one answer, sends the typed code for enrollment, sets telephony status 2002, cancels
     * notification 1013 and hides the keyboard.
     */
    private fun onInputConfirmed(input: EditText, dialog: DialogInterface, which: Int) {
        attempts++
        val code = input.text.toString()
        telephonyDelegate.performCapfEnrollment(code)
        JcfServiceManager.getInstance().systemServiceManager.telephonyFeatureSet.setTelephonyStatus(2002)
        NotificationHelper.cancelNotification(1013)
        KeyboardUtils.hideKeyboard(activity)
    }

    /**
     * A cancel also counts as an answer, so a later CapfEnrollmentFailure can still show the input
     * error once.
     */
    private fun onInputCancelled(dialog: DialogInterface, which: Int) {
        attempts++
        NotificationHelper.cancelNotification(1013)
        KeyboardUtils.hideKeyboard(activity)
    }

    private fun onInputFocusChanged(dialog: AlertDialog, view: View, hasFocus: Boolean) {
        // While the field has focus, the dialog window is asked to keep the soft keyboard visible;
        // this is skipped when there is no window.
        if (hasFocus && dialog.window != null) {
            val window = dialog.window
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun onPromptDismissed(dialog: DialogInterface) {
        dialogActive = false
    }

    private fun onPromptCancelled(dialog: DialogInterface) {
        dialogActive = false
    }

    private fun showError(message: String) {
        // Does nothing only when the same non-empty message is already recorded and a dialog is
        // showing; otherwise it replaces the current dialog.
        if (TextUtils.isEmpty(lastError) || message != lastError || dialog == null || !dialog!!.isShowing) {
            dismissDialog()
            // The dialog type is chosen by comparing the message with resource strings. Only the
            // input-error text gets a listener that reopens the prompt, the admin-action text
            // keeps the verification title, and any other text gets the generic error title.
            dialog = when (message) {
                activity.getString(R.string.secure_phone_verification_failed_input_error) -> DialogUtils.showMessageWithListener(activity,
                        activity.getString(R.string.secure_phone_verification_title), message,
                        DialogInterface.OnClickListener { dialog, which -> onErrorRetry(dialog, which) })
                activity.getString(R.string.secure_phone_verification_failed_admin_action) -> DialogUtils.showMessage(activity,
                        activity.getString(R.string.secure_phone_verification_title), message)
                else -> DialogUtils.showMessage(activity, activity.getString(R.string.telephony_setting_error_hint), message)
            }
        }
    }

    private fun onErrorRetry(dialog: DialogInterface, which: Int) {
        showCodeInputDialog()
    }

    /**
     * Not cancelable, so only OK (select the softphone device) or Cancel (set telephony status
     * 2004) closes it; dialogActive is left unchanged.
     */
    private fun showRegisteredElsewhereDialog() {
        dismissDialog()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.telephony_connection_dialog_title_registered_elsewhere)
        builder.setMessage(R.string.telephony_setting_connection_status_registered_elsewhere)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which -> onRegisteredElsewhereConfirmed(dialog, which) }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> onRegisteredElsewhereCancelled(dialog, which) }
        dialog = builder.show()
        lastError = ""
    }

    private fun onRegisteredElsewhereConfirmed(dialog: DialogInterface, which: Int) {
        telephonyDelegate.selectSoftphoneDevice()
    }

    private fun onRegisteredElsewhereCancelled(dialog: DialogInterface, which: Int) {
        JcfServiceManager.getInstance().systemServiceManager.telephonyFeatureSet.setTelephonyStatus(2004)
    }

    override fun onConnectionStatusChanged2(connectionStatus: TelephonyDeviceConnectionStatus) {
    }

    override fun onConnectionFailed(connectionFailureReason: TelephonyDeviceConnectionFailureReason) {
        // All failure reasons are ignored while the call feature is disabled.
        if (!CallLauncher.isFeatureEnabled()) return

        when (connectionFailureReason) {
            TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired -> {
                showCodeInputDialog()
                // The prompt is shown in every case; the notification is added only when the app
                // is not active.
                if (!JabberUtils.isJabberActive()) {
                    NotificationHelper.showSecurePhoneVerificationNotification(activity)
                }
            }
            TelephonyDeviceConnectionFailureReason.CapfEnrollmentFailure -> {
                // Each failure uses up one answer. Example: one submitted code makes attempts 1,
                // the failure takes it to 0 and shows the error, and a second failure with no new
                // answer shows nothing.
                if (attempts > 0) {
                    attempts--
                    showError(activity.getString(R.string.secure_phone_verification_failed_input_error))
                }
            }
            TelephonyDeviceConnectionFailureReason.CapfAdminActionRequired -> {
                showError(activity.getString(R.string.secure_phone_verification_failed_admin_action))
            }
            TelephonyDeviceConnectionFailureReason.RegisteredElsewhere -> {
                showRegisteredElsewhereDialog()
            }
            else -> {
            }
        }
    }

    override fun onConversationsChanged(added: TelephonyConversationVector,
                                        removed: TelephonyConversationVector) {
    }

    override fun onRegistrationChanged(registered: Boolean, conversationId: String) {

    }

    override fun onConversationListChanged(added: TelephonyConversationVector,
                                           removed: TelephonyConversationVector) {

    }

    override fun onConversationRequestFailed(failureReason: TelephonyConversationRequestFailureReasonCode, conversationId: String) {

    }

    override fun onLineCountChanged(line: Int) {
    }

    override fun onServiceReset() {

    }

    override fun onCapabilitiesChanged(b1: Boolean, b2: Boolean) {

    }

    override fun onAuthenticationChanged(authState: TelephonyAuthenticationStatus) {

    }

    /**
     * Enables the prompt's OK button only while the field holds at least one character, checked
     * after every edit.
     */
    private class InputTextWatcher(private val dialog: AlertDialog, private val input: EditText) : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(sequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }

        override fun afterTextChanged(editable: Editable) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !TextUtils.isEmpty(input.text.toString())
        }

    }

    /**
     * Safe to call when nothing is showing; clearing the field lets the next dialog take its
     * place.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
    }

    companion object {

        /**
         * Kept in the companion object, so the count is shared by every controller instance. It
         * never goes below zero because it is decremented only while positive.
         */
        private var attempts = 0
    }
}
