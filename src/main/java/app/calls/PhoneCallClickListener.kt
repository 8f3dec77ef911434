/*
 * Handles taps on a phone-number span in chat text by asking for confirmation before calling. A
 * tap marks the span as clicked and opens a dialog showing the number, with Call and Cancel
 * buttons. Only the Call button hands the number to CallLauncher.
 */
package app.calls

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.compat.ViewUtils
import com.cisco.im.intune.R
import com.cisco.jabber.im.chat.TouchableSpan
import com.cisco.jabber.service.telephony.CallLauncher

/**
 * Span listener for making phone calls.
 *
 * @param phoneNumber phone number to call
 */
class PhoneCallClickListener(private val phoneNumber: String) : TouchableSpan() {
    /**
     * The span is marked clicked before the dialog opens, so the marking happens even if the user
     * cancels.
     */
    override fun onClick(widget: View) {
        ViewUtils.markSpanClicked(widget)
        showCallDialog(widget)
    }

    /**
     * Long presses are ignored.
     */
    override fun onLongPress(view: View) {}

    private fun showCallDialog(view: View) {
        val dialogBuilder = AlertDialog.Builder(view.context)
        // The same extracted value is shown as the dialog message and later passed to placeCall,
        // so the number dialled matches the one displayed.
        val number = CallLauncher.extractNumber(phoneNumber)
        dialogBuilder.setTitle(R.string.imp_chat_action_make_call)
                .setMessage(number)
                .setPositiveButton(R.string.cross_launch_call) { _, _ -> placeCall(view, number) }
                .setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _ -> dismissDialog(dialogInterface) }
                .create()
                .show()
    }

    private fun placeCall(widget: View, number: String) {
        CallLauncher.placeCall(widget.context, number)
    }

    private fun dismissDialog(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
    }

}
