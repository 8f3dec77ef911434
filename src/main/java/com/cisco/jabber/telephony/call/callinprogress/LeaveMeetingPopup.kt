/*
 * Popup shown in a meeting with two choices: end the meeting, or open the host-assignment
 * participant dialog. showNearView binds the buttons, measures the content and places the popup
 * above the anchor view. Ending goes through leaveMeeting, which marks the call state as leaving
 * before ending the call, and asks for confirmation first while the screen is being shared.
 */
package com.cisco.jabber.telephony.call.callinprogress

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.compat.ActivityFinder
import app.compat.DensityUtils
import app.compat.ViewUtils
import app.startup.DialogUtils
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.telephony.call.participants.AssignHostDialogFragment

class LeaveMeetingPopup(private val context: Context,
                        private val telephonyConversationDelegate: TelephonyConversationDelegate) : CallPopupWindow(context) {
    /**
     * Bundle key under which the conversation id is passed to the participant dialog.
     */
    private val conversationIdKey = "conversation_id"
    private val fragmentTag = "ParticipantListDialog"

    private val popupView: View = View.inflate(context, R.layout.leave_meeting_popup, null)
    private var endMeetingView: TextView? = null
    private var leaveMeetingView: TextView? = null

    init {
        contentView = popupView
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT)
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With a background set, focus and outside touches enabled, tapping outside the popup
        // dismisses it.
        isFocusable = true
        isOutsideTouchable = true
    }

    /**
     * Create a dialog to confirm if current user is sure to leave meeting
     *
     */
    private fun showEndCallDialog() {
        // The dialog's button callback runs leaveMeeting.
        val cb = DialogInterface.OnClickListener { _, _ ->
            leaveMeeting()
        }
        DialogUtils.showOkDialog(context, context.getString(R.string.app_name),
                context.getString(R.string.screen_share_end_call_hint), cb)
    }

    /**
     * End a call
     */
    private fun endMeeting() {
        if (telephonyConversationDelegate.isScreenSharing()) {
            showEndCallDialog()
        } else {
            leaveMeeting()
        }
    }

    /**
     * Called from every showNearView, so the listeners are set again each time the popup is shown
     * and replace the earlier ones.
     */
    private fun bindButtons(view: View) {
        endMeetingView = ViewUtils.requireViewByIdOrThrow(view, R.id.end_meeting) as TextView?
        endMeetingView?.setOnClickListener { endMeeting() }
        leaveMeetingView = ViewUtils.requireViewByIdOrThrow(view, R.id.leave_meeting) as TextView?
        leaveMeetingView?.setOnClickListener {
            // Dismisses the popup first so it is not left showing under the participant dialog.
            dismiss()
            showParticipantList()
        }
    }

    /**
     * Show the participant list dialog
     */

    private fun showParticipantList() {
        val participantListDialog = AssignHostDialogFragment()
        val args  = Bundle()
        args.putCharSequence(conversationIdKey,telephonyConversationDelegate.getConversationId())
        participantListDialog.arguments = args
        // The context is resolved to its activity, which must be a FragmentActivity for the cast
        // to succeed.
        val activity = ActivityFinder.findActivity(context)
        participantListDialog.show((activity as FragmentActivity).supportFragmentManager, fragmentTag)
    }

    /**
     * Make local user leave the meeting
     */
    fun leaveMeeting() {
        // The leaving flag is set before endCall, so it is already in place when the call ends.
        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setLeaving(true)
        telephonyConversationDelegate.endCall()
    }

    fun showNearView(anchor: View) {
        bindButtons(contentView)
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        // Unspecified specs let the content report its natural size, which the offsets below need.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // Moves x right by half of the anchor width plus 40dp, left by the popup width, then right
        // by 14dp. Example at 2x density: an anchor 100px wide at x=500 with a popup 200px wide
        // gives 500 + (100+80)/2 - 200 + 28 = 418.
        location[0] += (anchor.width + DensityUtils.dpToPx(context, 40f)) / 2 - contentView.measuredWidth + DensityUtils.dpToPx(context, 14f)
        // Raises the top edge by the popup height, so the popup's bottom sits at the anchor's top.
        location[1] = location[1] - contentView.measuredHeight
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1])
    }
}
