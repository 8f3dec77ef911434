/*
 * Shows live statistics for one media type of a call in a RecyclerView, and asks the user to leave
 * once the call changes. The media type is an integer argument that is compared with MediaType
 * ordinals. onCreate finds the conversation delegate from the activity intent and registers as a
 * conversation listener. onViewCreated attaches the adapter and registers for statistics, and
 * onDestroyView and onDestroy undo these steps in reverse order. Statistics callbacks reach the
 * adapter only while the fragment is visible and only for its own media type; call-state and
 * preservation events open a dialog whose button finishes the activity.
 */
package com.cisco.jabber.telephony.call.statistics

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.startup.BaseFragment
import app.startup.DialogUtils
import app.telephony2.TelephonyConversationListener
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate.DataItemType
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate.DataType
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate.MediaType
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate.StatisticsListener
import com.cisco.jabber.utils.Logger

/**
 * Bundle key for the media-type index passed to newInstance.
 */
private const val FRAGMENT_TYPE = "fragmentType"

class CallStatisticsFragment : BaseFragment(), StatisticsListener,
    TelephonyConversationListener {

    /**
     * MediaType ordinal this fragment shows; stays 0 when no arguments were set.
     */
    private var fragmentType: Int = 0
    /**
     * Stays null when no conversation matches the intent; in that case the activity is finished
     * and no adapter or statistics listener is set up.
     */
    private var conversationDelegate: TelephonyConversationDelegate? = null
    /**
     * Kept so that repeated call events reuse a dialog that is still showing instead of opening a
     * second one.
     */
    private var alertDialog: Dialog? = null

    /**
     * Assigned in onViewCreated; callbacks that read it first check isVisible.
     */
    private lateinit var listView: RecyclerView
    /**
     * Assigned only when a conversation delegate was found.
     */
    private lateinit var listAdapter: CallStatisticsAdapter

    /**
     * Logs the click, then finishes the hosting activity if the fragment is still attached.
     */
    private fun finishActivity() {
        Logger.action(Logger.LoggerModule.TELEPHONY,
                "CallStatisticFragment",
                "finishActivity",
                "[Jabber].[UI_ACTION].[CLICK]")
        activity?.finish()
    }

    /**
     * If the previous dialog is still showing, this only sets it to ignore outside touches again
     * and returns. Otherwise, including when the earlier dialog was dismissed, a new one is
     * created and replaces the stored reference.
     */
    private fun showAlertDialog() {
        alertDialog?.run {
            if (this.isShowing) {
                this.setCanceledOnTouchOutside(false)
                return
            }
        }

        alertDialog = DialogUtils.showMessageWithListener(
                requireActivity(),
                getString(R.string.call_statistics_alert_dialog_title),
                getString(R.string.call_statistics_alert_dialog_message),
                DialogInterface.OnClickListener { _, _ -> finishActivity() })
        // Outside touches cannot close the dialog, so the user leaves through its button, which
        // finishes the activity.
        alertDialog!!.setCanceledOnTouchOutside(false)
    }

    private fun updateStatisticsItem(mediaType: MediaType, dataCategory: DataType, dataItemType: DataItemType, dataItemValue: String) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateFragment", null)
        // Updates for other media types are dropped, so an audio fragment never shows video values
        // and a video fragment never shows audio values.
        if (mediaType.ordinal == fragmentType) {
            listAdapter.updateItemValue(dataCategory, dataItemType, dataItemValue)
        }
    }

    //************************* TelephonyConversationListener ***************************

    override fun onAssociationChanged(type: TelephonyConversationAssociationType, conversationId: String) = Unit

    /**
     * Only call-preservation and voice-call-state changes lead to an action; every other
     * conversation event is ignored.
     */
    override fun onCallCleared() = Unit

    override fun onCallIdChanged(conversationId: String) = Unit

    override fun onRecordingChanged(recording: Boolean, conversationId: String) = Unit

    override fun onConversationCreated() = Unit

    override fun onConversationEnded() = Unit

    /**
     * Any preservation event, whatever its kind, opens the leave dialog.
     */
    override fun onCallPreservationChanged(preservationEvent: CallPreservationEvent, conversationId: String) {
        showAlertDialog()
    }

    override fun onErrorChanged(parkedDirectoryNumber: String, conversationId: String) = Unit

    override fun onAutoAnswerChanged(enabled: Boolean, conversationId: String) = Unit

    override fun onConferenceStarted() = Unit

    override fun onConversationChanged() = Unit

    override fun onDisplayNameChanged(conversationId: String) = Unit

    override fun onEnabledChanged(enabled: Boolean, conversationId: String) = Unit

    override fun onHoldChanged(onHold: Boolean, conversationId: String) = Unit

    override fun onMuteChanged(muted: Boolean, conversationId: String) = Unit

    override fun onParticipantsChanged(added: TelephonyConversationParticipantVector, removed: TelephonyConversationParticipantVector, conversationId: String) = Unit

    override fun onPhoneNumberChanged(conversationId: String) = Unit

    override fun onRingtoneVolumeChanged(volume: Int, ringtone: RingtoneVolume, conversationId: String) = Unit

    override fun onVideoDirectionChanged(videoDirection: TelephonyVideoDirection, conversationId: String) = Unit

    override fun onVideoStateChanged(enabled: Boolean, conversationId: String) = Unit

    /**
     * Every call state change, whatever the new state, opens the leave dialog.
     */
    override fun onVoiceCallStateChanged(callState: VoiceCallState, conversationId: String) {
        showAlertDialog()
    }


    //************************* StatisticsListener ***************************

    override fun onMediaStateChanged(mediaType: MediaType, dataType: DataType) {
        // Uses the same visibility and media-type checks as item updates, but passes the change as
        // a state update to the adapter.
        if (isVisible && mediaType.ordinal == fragmentType) {
            (listView.adapter as CallStatisticsAdapter).updateState(dataType)
        }
    }

    override fun onMediaItemUpdated(mediaType: MediaType, dataType: DataType, dataItemType: DataItemType, dataItemValue: String) {
        // Only visibility is checked here; updateStatisticsItem filters by media type.
        if (isVisible) {
            updateStatisticsItem(mediaType,
                                 dataType,
                                 dataItemType,
                                 dataItemValue)
        }
    }

    companion object {
        /**
         * param1 is stored under FRAGMENT_TYPE and read back in onCreate; it has to equal a
         * MediaType ordinal for any callback to reach the list.
         */
        fun newInstance(param1: Int) =
                CallStatisticsFragment().apply {
                    arguments = Bundle().apply {
                        putInt(FRAGMENT_TYPE, param1)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument is read before the delegate lookup, so fragmentType is set before
        // onViewCreated builds the adapter with it.
        arguments?.let {
            fragmentType = it.getInt(FRAGMENT_TYPE)
        }
        val activity = activity
        val intent = activity?.intent
        if (activity != null && intent != null) {
            // The conversation is looked up by the intent's "CONVERSATION_ID" extra.
            conversationDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationDelegate(intent.getStringExtra("CONVERSATION_ID"))
            if (conversationDelegate == null) {
                // With no conversation the activity closes, and this fragment never registers as a
                // listener.
                activity.finish()
            } else {
                conversationDelegate!!.addConversationListener(this)
            }
        } else {
            // Without a hosting activity or its intent, no conversation can be found, so the
            // activity, if present, is finished.
            activity?.finish()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_call_statistics, container, false)
    }

    /**
     * Removes the conversation listener added in onCreate; the dialog-triggering events can arrive
     * until the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (conversationDelegate != null) {
            conversationDelegate!!.removeConversationListener(this)
        }
    }

    /**
     * Removes the statistics listener added in onViewCreated, so statistics callbacks stop once
     * the view and its list are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (conversationDelegate != null) {
            conversationDelegate?.removeStatisticsListener(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView = ViewUtils.requireViewById(view, R.id.recyclerView) as RecyclerView

        if (conversationDelegate != null) {
            // The adapter is built with the same fragmentType that the callbacks filter on.
            listAdapter = CallStatisticsAdapter(fragmentType, requireActivity(), conversationDelegate!!)
            listView.adapter = listAdapter
            // The statistics listener is registered only after the adapter is attached, so the
            // first update finds listAdapter and listView.adapter already set.
            conversationDelegate!!.addStatisticsListener(this)
        }
    }
}
