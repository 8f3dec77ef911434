/*
 * Shows a full-screen list of the conversation's connected or held top-level participants and lets
 * a host hand the host role to one of them before leaving the call. The conversation delegate
 * supplies the first list and later participant updates, which flow into a sorted list that the
 * adapter displays, while selectedIndex and selectedParticipant track the pick. Confirming sends
 * an assign-host request, shows a progress dialog and queues a 5-second timeout on the main-thread
 * handler. A matching host-role event from EventBus cancels the timeout and ends the call;
 * otherwise the timeout shows an error dialog.
 */
package com.cisco.jabber.telephony.call.participants

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceParticipantStatus
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.system.widgets.ProgressDialogFragment
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule

import app.contacts.ParticipantDataHolder
import app.contacts.TitledItem
import app.startup.DialogUtils
import app.ui.RecyclerItemCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment to show the participant list in telephony call
 */
class AssignHostDialogFragment : DialogFragment(), RecyclerItemCallback<TitledItem>, TelephonyConversationDelegate.ParticipantListener {
    /**
     * Bundle keys for the selection and pending-timeout state written in onSaveInstanceState and
     * read back in onViewCreated.
     */
    private val conversationIdKey = "conversation_id"
    private val selectedIndexKey = "select_index"
    private val selectedParticipantIdKey = "select_participant_id"
    private val pendingHandlerKey = "pending_handler"
    private val progressDialogTag = "TransparentProgressDialog"
    /**
     * The what code of the assign-host timeout message; hasMessages checks this code to decide
     * whether a timeout is pending.
     */
    private val waitMessageWhat = 100
    /**
     * Every message that reaches this main-looper handler goes to handleErrorMessage, so any
     * delayed message sent here acts as the assign-host timeout.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { handleErrorMessage(it) })
    private lateinit var participantListView: RecyclerView
    private lateinit var participantListAdapter: ParticipantListAdapter
    private lateinit var participantSortedList: ParticipantSortedList
    private lateinit var conversationDelegate: TelephonyConversationDelegate
    private lateinit var confirmButton: ImageView
    private lateinit var cancelButton: ImageView
    /**
     * -1 means no selection, and updateConfirmButton disables confirm while it is below 0; the
     * index must be recomputed whenever the sorted list reorders.
     */
    private var selectedIndex = -1
    private var selectedParticipant: ParticipantData? = null
    private var assignHostDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.assign_host_participant_list, container, false)
    }

    /**
     * Unregisters from EventBus and the conversation delegate and releases the participant list.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the handler's queue stops a pending timeout from opening an error dialog after
        // the view is gone.
        participantSortedList.clear()
        EventBus.getDefault().unregister(this)
        conversationDelegate.removeParticipantListener(this)
        handler.removeCallbacksAndMessages(null)
        Logger.log(LoggerModule.TELEPHONY, "ParticipantDialogFragment", "onDestroyView", participantSortedList.toString())
    }

    /**
     * Runs on the main thread, so it touches the handler, progress dialog and fragment without
     * extra posting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: ParticipantDataHolder) {
        val participantId = holder.participantData.participantId
        // Only a host-role update for the participant picked in this dialog counts as success;
        // role updates for anyone else are ignored.
        if (participantId == selectedParticipant?.participantId && holder.participantData.isHostRole()) {
            //Host Assigned, remove all callbacks from handler
            handler.removeCallbacksAndMessages(null)
            hideLoading()
            dismiss()
            //leave call
            leaveCall()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the participant ID is needed on restore; the saved index is used just as a marker
        // that a selection existed, because positions can change when the list is rebuilt.
        if (selectedIndex != -1) {
            outState.putInt(selectedIndexKey, selectedIndex)
            outState.putString(selectedParticipantIdKey, selectedParticipant?.participantId?.toString())
        }
        // Only the fact that a timeout is pending is saved, not its remaining time, so a restored
        // fragment waits a full 5 seconds again.
        if (handler.hasMessages(waitMessageWhat)) {
            outState.putBoolean(pendingHandlerKey, true)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration here is balanced by unregister in onDestroyView, so host-role events are
        // received only while the view exists.
        EventBus.getDefault().register(this)
        // The dialog cannot be dismissed with back or an outside tap; it closes only through the
        // back button, a confirm outcome, the success event or the error dialog.
        isCancelable = false
        participantListView = ViewCompat.requireViewById(view, R.id.participant_list)
        participantListAdapter = ParticipantListAdapter(this)
        //setup list
        participantListView.adapter = participantListAdapter
        val participantListCallback = ParticipantListCallback(participantListAdapter)
        // The sorted list reports its changes through the callback to the adapter, and the adapter
        // reads its items from this same list.
        participantSortedList = ParticipantSortedList(TitledItem::class.java, participantListCallback)
        participantListAdapter.setItems(participantSortedList)
        //collect connected and held participants
        val conversationId = arguments?.getString(conversationIdKey).orEmpty()
        conversationDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationDelegate(conversationId)
        // The list is filled from the current participants before the listener is added, so later
        // changes are applied on top of this snapshot.
        participantSortedList.addAll(collectConnectedParticipants(conversationDelegate))
        conversationDelegate.addParticipantListener(this)
        //setup button
        confirmButton = ViewCompat.requireViewById(view, R.id.confirm_button)
        confirmButton.setOnClickListener { onConfirmClick(it) }
        cancelButton = ViewCompat.requireViewById(view, R.id.back_button)
        cancelButton.setOnClickListener { onBackClick(it) }
        // The saved participant ID is looked up in the list just rebuilt from the conversation, so
        // the selection follows that participant, or is cleared if they are no longer listed.
        if (savedInstanceState != null && savedInstanceState.containsKey(selectedIndexKey)) {
            val savedId = savedInstanceState.getString(selectedParticipantIdKey)
            selectedIndex = (0 until participantSortedList.size()).firstOrNull {
                (participantSortedList[it] as? ParticipantData)?.participantId?.toString() == savedId
            } ?: -1
            if (selectedIndex >= 0) {
                participantListAdapter.setSelectedPosition(selectedIndex)
                selectedParticipant = participantSortedList[selectedIndex] as ParticipantData
            }
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(pendingHandlerKey)) {
            // Restarts the assign-host timeout that was pending when the state was saved.
            handler.sendEmptyMessageDelayed(waitMessageWhat, 5 * 1000L)
        }
        updateConfirmButton()
    }

    /**
     * Mutes first, then ends the call through the delegate of this dialog's conversation.
     */
    private fun leaveCall() {
        val audioManager = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager()
        audioManager.setMuted(true)
        conversationDelegate.endCall()
    }

    private fun updateConfirmButton() {
        confirmButton.isEnabled = selectedIndex >= 0
    }

    /**
     * Selection is stored by index and object; taps on items that are not ParticipantData leave it
     * unchanged.
     */
    override fun onItemAction(view: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, item: TitledItem?) {
        if (item is ParticipantData) {
            selectedParticipant = item
            selectedIndex = participantSortedList.indexOf(item)
            updateConfirmButton()
        }
    }

    private fun onBackClick(@Suppress("UNUSED_PARAMETER") it: View) {
        dismiss()
    }


    /**
     * Return true message has been handled and should not be passed to other handlers. See [Handler.Callback]
     */
    private fun handleErrorMessage(it: Message): Boolean {
        assignHostDialog =
            DialogUtils.showMessageWithListener(requireContext(), null, context?.getString(R.string.assign_host_error_hint)) { _, _ ->
                assignHostDialog?.dismiss()
                hideLoading()
                dismiss()
            }
        return true
    }

    /**
     * Returns an empty list when the delegate or its participant vector is null.
     */
    private fun collectConnectedParticipants(conversationDelegate: TelephonyConversationDelegate?): List<TitledItem> {
        val participants = conversationDelegate?.getParticipants()
        val items = mutableListOf<TitledItem>()
        if (participants != null) {
            items.addAll(toParticipantItems(participants))
        }
        return items
    }

    /**
     * The vector reports its size as a Long, so the counter is a Long and is converted to Int for
     * each indexed read.
     */
    private fun toParticipantItems(participants: TelephonyConversationParticipantVector?): List<TitledItem> {
        val items = mutableListOf<TitledItem>()
        if (participants != null) {
            val count = participants.size()
            var i: Long = 0
            while (i < count) {
                val participant = participants[i.toInt()]
                //only add connected or held participants without a parent
                if ((participant.status == ConferenceParticipantStatus.connected || participant.status == ConferenceParticipantStatus.hold)
                    && TextUtils.isEmpty(participant.parentUUID)
                ) {
                    items.add(ParticipantData.createParticipantData(participant))
                }
                i++
            }
        }
        return items
    }

    override fun onParticipantAdded(participantData: ParticipantData?) {
        // Unlike the initial collection, only connected participants are added here; held ones are
        // not.
        if (participantData!!.participant.status == ConferenceParticipantStatus.connected) {
            participantSortedList.add(participantData)
            // An insert before the selected row shifts it, e.g. a selection at index 3 becomes 4
            // when the new participant sorts ahead of it, so the index is looked up again.
            if (selectedIndex >= 0 && selectedParticipant != null) {
                selectedIndex = participantSortedList.indexOf(selectedParticipant)
            }
        }
    }

    fun onParticipantsChanged(
        affectedParticipants: TelephonyConversationParticipantVector?,
        remainingParticipants: TelephonyConversationParticipantVector?,
        conversationId: String
    ) {
        // Updates for other conversations are ignored; this compares against the ID this fragment
        // was created with.
        if (!TextUtils.equals(conversationId, arguments!!.getString(conversationIdKey))) {
            return
        }
        if (hasParticipants(affectedParticipants) || hasParticipants(remainingParticipants)) {
            // All adds and removals below are grouped between beginBatchedUpdates and
            // endBatchedUpdates on the sorted list.
            participantSortedList.beginBatchedUpdates()
            if (affectedParticipants != null) {
                if (hasParticipants(affectedParticipants)) {
                    // Reset selection for all added items.
                    participantListAdapter.setResetSelection(true)
                    // Affected participants go through the same connected-or-held, no-parent
                    // filter as the initial list.
                    val items = toParticipantItems(affectedParticipants)
                    participantSortedList.addAll(items)
                    updateConfirmButton()
                    //update selection
                    if (selectedIndex >= 0 && selectedParticipant != null) {
                        selectedIndex = participantSortedList.indexOf(selectedParticipant)
                    }
                }
            }

            if (remainingParticipants != null) {
                if (hasParticipants(remainingParticipants)) {
                    participantListAdapter.setResetSelection(false)
                    var i: Long = 0
                    val count = remainingParticipants.size()
                    while (i < count) {
                        // If the selected participant is among those being removed, the selection
                        // is cleared before removal so the later index lookup is skipped and
                        // confirm is disabled.
                        if (selectedIndex >= 0 && remainingParticipants[i.toInt()].participantId == selectedParticipant?.participant?.participantId) {
                            selectedIndex = -1
                            updateConfirmButton()
                        }

                        participantSortedList.removeByParticipantId(remainingParticipants[i.toInt()].participantId)
                        //update selection
                        if (selectedIndex >= 0 && selectedParticipant != null) {
                            // Each removal can shift the selected row up by one, so its index is
                            // recomputed after every removal rather than once at the end.
                            selectedIndex = participantSortedList.indexOf(selectedParticipant)
                        }
                        i++
                    }
                }
            }
            participantSortedList.endBatchedUpdates()
        }
    }

    private fun hasParticipants(participants: TelephonyConversationParticipantVector?) = participants != null && !participants.isEmpty()

    /**
     * Confirm is enabled only while selectedIndex is 0 or more, which is the state this handler
     * relies on when it reads the list.
     */
    private fun onConfirmClick(it: View) {
        val participant = participantSortedList[selectedIndex] as ParticipantData
        //If selected item is valid, set it as host
        if (selectedIndex >= 0 && participant.participant.canBeAssignedHost) {
            // Only a current host can hand over the role; if this user is not host, or the pick
            // cannot be assigned, the dialog simply closes.
            if (conversationDelegate.isHost()) {
                // confirm first while screen sharing
                if (conversationDelegate.isScreenSharing()) {
                    showEndCallDialog()
                } else {
                    // assign host
                    startAssignHost(participant)
                }
            } else {
                dismiss()
            }
        } else {
            dismiss()
        }
    }

    /**
     * Asks for confirmation while screen sharing; OK re-reads the selection at click time, so a
     * selection cleared by a list update in the meantime sends no request.
     */
    private fun showEndCallDialog() {
        DialogUtils.showOkDialog(context!!,
            context?.getString(R.string.app_name),
            context?.getString(R.string.screen_share_end_call_hint)
            , DialogInterface.OnClickListener { _, _ ->
                val participant = selectedParticipant
                if (selectedIndex >= 0 && participant != null) startAssignHost(participant)
            })
    }

    /**
     * The timeout is started even when assignHost sends no request, so that case ends in the error
     * dialog after 5 seconds.
     */
    private fun startAssignHost(participant: ParticipantData) {
        assignHost(participant)
        showLoading()
        handler.sendEmptyMessageDelayed(waitMessageWhat, 5 * 1000L)
    }


    private fun assignHost(itemData: ParticipantData) {
        // Sends the request only if the participant is still in the list and still allowed to
        // become host.
        if (participantSortedList.indexOf(itemData) >= 0) {
            if (itemData.participant.canBeAssignedHost) {
                Logger.log(LoggerModule.TELEPHONY, this@AssignHostDialogFragment, "onClick", "request to assign $itemData as host")
                conversationDelegate.assignHost(itemData.participant)
            }
        }
    }

    fun showLoading() {
        Logger.debug(LoggerModule.TELEPHONY,
            this@AssignHostDialogFragment,
            "startLoading",
            "waiting for Assign Host result"
        )
        // The progress dialog is a child fragment found by tag, so repeated calls do not stack a
        // second one.
        if (!isProgressShowing()) showProgressDialog(childFragmentManager)
    }

    fun hideLoading() {
        Logger.debug(LoggerModule.TELEPHONY,
            this@AssignHostDialogFragment,
            "stopLoading", null
        )
        if (isProgressShowing()) {
            Logger.log(LoggerModule.TELEPHONY, this@AssignHostDialogFragment, "Dismiss progressDialog", null)
            // The progress dialog is found by the same tag used when it was shown, so hideLoading
            // works whichever call showed it.
            val progressDialogFragment = childFragmentManager.findFragmentByTag(progressDialogTag) as? DialogFragment
            progressDialogFragment?.dismiss()
        }
    }

    private fun showProgressDialog(fragmentManager: FragmentManager) {
        val progressDialog = ProgressDialogFragment()
        // The progress dialog cannot be cancelled by the user; hideLoading is what removes it, on
        // success or from the error dialog's button.
        progressDialog.isCancelable = false
        progressDialog.show(fragmentManager, progressDialogTag)
    }

    /**
     * Reports only whether a fragment with the progress tag is attached to the child fragment
     * manager.
     */
    fun isProgressShowing(): Boolean = childFragmentManager.findFragmentByTag(progressDialogTag) != null


}
