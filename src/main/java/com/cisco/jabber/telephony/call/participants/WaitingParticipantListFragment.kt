/*
 * Shows the participants waiting to be admitted to one telephony conversation, and lets the user
 * pick some or all of them and admit them together. show() swaps this fragment into a container
 * with the conversation id as its argument. onViewCreated builds a sorted list that feeds the
 * adapter, fills it from the conversation delegate's waiting list and registers for participant
 * and photo callbacks. Selection lives in the adapter's checked states and selected vector. Every
 * change copies that vector into selectedParticipantsList, which the checkmark passes to
 * admitParticipants. The lateinit fields are only set in onViewCreated, so the delegate callbacks
 * rely on registration happening there and being removed in onDestroyView.
 */
package com.cisco.jabber.telephony.call.participants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.compat.ViewUtils
import app.contacts.TitledItem
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener
import app.ui.RecyclerItemCallback
import app.startup.BaseFragment
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate
import com.cisco.jabber.utils.Logger

/**
 * The fragment is its own adapter item callback, contact photo listener and participant listener,
 * so list taps, photo arrivals and waiting-room changes all come back into the methods below.
 */
class WaitingParticipantListFragment : BaseFragment(),
    RecyclerItemCallback<TitledItem>, ContactPhotoListener,
    TelephonyConversationDelegate.ParticipantListener {

    companion object {
        /**
         * The argument key that show() writes and onViewCreated reads to find the conversation
         * delegate.
         */
        private val conversationIdKey = "conversation_id"
        /**
         * Names the back stack entry that show() adds. The other methods leave through
         * popBackStack.
         */
        private val waitingParticipantListKey = "waitingparticipantList"

        /**
         * Uses commitAllowingStateLoss, so the replace still goes ahead if the activity has
         * already saved its state, at the risk of the transaction being lost on restore.
         */
        @JvmStatic
        fun show(fm: FragmentManager, containerId: Int, telId: String) {
            // create a new instance of the participant list
            val bundle = Bundle()
            bundle.putString(conversationIdKey, telId)

            val waitingParticipantListFragment = WaitingParticipantListFragment()
            waitingParticipantListFragment.arguments = bundle

            // switch the fragment with WaitingParticipantList fragment.
            fm.beginTransaction().replace(containerId, waitingParticipantListFragment)
                .addToBackStack(waitingParticipantListKey)
                .commitAllowingStateLoss()

            Logger.info(
                Logger.LoggerModule.JABBER,
                this,
                "toggleWaitingParticipantList",
                "show participant list"
            )
        }
    }

    /**
     * Created with the fragment instance, so it outlives each view. onItemAction receives its item
     * events.
     */
    private val participantAdapter = ParticipantSelectionAdapter(this)
    private lateinit var waitingParticipantListView: RecyclerView
    /**
     * The vector handed to admitParticipants. It is replaced by the adapter's selected vector
     * after selection changes and starts empty for each new view.
     */
    private lateinit var selectedParticipantsList: TelephonyConversationParticipantVector
    private lateinit var conversationDelegate: TelephonyConversationDelegate
    private lateinit var contactPhotoDelegate: ContactPhotoManager
    /**
     * Rebuilt for each view. Its ParticipantListCallback forwards inserts and removals to
     * participantAdapter.
     */
    private lateinit var participantSortedList: ParticipantSortedList
    private lateinit var toolbar: Toolbar
    private lateinit var checkbox: CheckBox
    /**
     * Both stay null unless setupTabletTitle inflates the tablet header, hence the safe calls
     * wherever they are used.
     */
    private var participantTabTitle: TextView? = null
    private var checkmarkButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once per fragment instance. The listener itself is added and removed with the
        // view.
        contactPhotoDelegate = JcfServiceManager.getInstance().contactManager.contactPhotoManager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.waiting_participant_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the list and unregistering both listeners means later delegate or photo
        // callbacks no longer reach views that are being destroyed.
        participantSortedList.clear()
        contactPhotoDelegate.removePhotoListener(this)
        conversationDelegate.removeParticipantListener(this)
        Logger.debug(
            Logger.LoggerModule.TELEPHONY,
            this,
            "onDestroyView",
            participantSortedList.toString()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waitingParticipantListView = ViewUtils.requireViewById(view, R.id.participant_list)
        selectedParticipantsList =
            TelephonyConversationParticipantVector()

        waitingParticipantListView.adapter = participantAdapter
        // The sorted list must exist before replaceData, so that later add and remove calls on it
        // reach the adapter through the callback.
        participantSortedList =
            ParticipantSortedList(TitledItem::class.java, ParticipantListCallback(participantAdapter))
        participantAdapter.replaceData(participantSortedList)

        // If the fragment was not created by show(), this id is null and is passed on as is.
        val conversationId = arguments?.getString(conversationIdKey)
        conversationDelegate = JcfServiceManager.getInstance().telephonyServiceManager.telephonyController
            .getConversationDelegate(conversationId)
        // The initial rows are built by calling copy() on each waiting participant. Only after
        // this fill are the listeners registered to apply further changes.
        participantSortedList.addAll(toParticipantList(conversationDelegate.waitingParticipantList))
        contactPhotoDelegate.addPhotoListener(this)
        conversationDelegate.addParticipantListener(this)

        toolbar = ViewUtils.requireViewById(view, R.id.participant_tool_bar)
        toolbar.setNavigationContentDescription(R.string.sso_back)
        toolbar.setNavigationOnClickListener { onNavigationClicked(this, it) }
        // The menu must be inflated before hideCheckmarkWhenDisabled and setCheckmarkEnabled look
        // up actionbar_checkmark in it.
        toolbar.inflateMenu(R.menu.waiting_participant_list_menu)
        toolbar.setOnMenuItemClickListener { onMenuItemClicked(this, it) }
        checkbox = ViewUtils.requireViewById(view, R.id.check_all)
        checkbox.setOnClickListener { onCheckAllClicked(this, it) }
        // The tablet header is set up before the checkmark is hidden, so its button exists and
        // gets hidden too. The title is set last, once the toolbar is ready.
        setupTabletTitle(view)
        hideCheckmarkWhenDisabled()
        updateTitleForCount(participantSortedList.size())
    }

    /**
     * Marks every adapter position as checked, then rebuilds the selected vector from those
     * states. For example, 3 rows give positions 0, 1 and 2 set to true, the checkmark enabled and
     * the toolbar showing the selected-count title for 3.
     */
    private fun selectAllParticipants() {
        val checkedMap = participantAdapter.checkedStates
        for (index in 0 until participantAdapter.getItemCount()) {
            checkedMap.put(index, true)
            participantAdapter.notifyDataSetChanged()
        }
        participantAdapter.rebuildSelectedParticipants()
        setCheckmarkEnabled(!participantAdapter.getSelectedParticipantVector().isEmpty())
        updateSubtitleForSelection(participantAdapter.getSelectedParticipantVector().size().toInt())
    }

    private fun toParticipantList(list: List<ParticipantData>): List<TitledItem> {
        val displayedList = ArrayList<TitledItem>()
        for (data in list) {
            displayedList.add(data.copy())
        }
        return displayedList
    }

    /**
     * Leaves this screen by popping the back stack and always reports the state as satisfied.
     */
    override fun isStateSatisfied(): Boolean {
        parentFragmentManager.popBackStack()
        return true
    }

    /**
     * After inserting, the adapter re-syncs its checked states to the new positions before the
     * check-all box is recomputed. With 2 of 2 selected and a third arriving, 3 listed against 2
     * selected unticks check-all.
     */
    override fun onParticipantAdded(participant: ParticipantData?) {
        participantSortedList.add(participant)
        // The count title replaces any selected-count title shown at this point.
        updateTitleForCount(participantSortedList.size())
        participantAdapter.syncCheckedStates()
        syncCheckAllState()
        participantAdapter.notifyDataSetChanged()
    }

    /**
     * Removes the row by participant id, or by a null id when the participant is null. The
     * selection vector is refreshed only if the adapter dropped a selected entry. With 2 listed
     * and both selected, one leaving gives 1 against 1, so check-all stays ticked and the
     * checkmark stays enabled.
     */
    override fun onParticipantRemoved(participant: ParticipantData?) {
        participantSortedList.removeByParticipantId(participant?.participantId)
        updateTitleForCount(participantSortedList.size())
        val removed = participantAdapter.removeParticipant(participant)
        if (removed) {
            selectedParticipantsList = participantAdapter.getSelectedParticipantVector()
        }
        participantAdapter.syncCheckedStates()
        participantAdapter.notifyDataSetChanged()
        syncCheckAllState()
        setCheckmarkEnabled(!participantAdapter.getSelectedParticipantVector().isEmpty())
    }

    /**
     * An update goes through the same steps as a removal: the row with that id is removed and
     * dropped from the selection, and nothing is re-added here.
     */
    override fun onParticipantUpdated(participant: ParticipantData?) {
        participantSortedList.removeByParticipantId(participant?.participantId)
        updateTitleForCount(participantSortedList.size())
        if (participantAdapter.removeParticipant(participant)) {
            selectedParticipantsList = participantAdapter.getSelectedParticipantVector()
        }
        participantAdapter.syncCheckedStates()
        participantAdapter.notifyDataSetChanged()
        syncCheckAllState()
        setCheckmarkEnabled(!participantAdapter.getSelectedParticipantVector().isEmpty())
    }

    /**
     * Passes the two colour values to the dispatcher, which pushes a photo update to the adapter's
     * rows in this RecyclerView.
     */
    override fun onPhotoRetrieved(firstColor: String?, secondColor: String?) {
        AdapterPayloadDispatcher.notifyPhoto(
            waitingParticipantListView,
            participantAdapter,
            firstColor,
            secondColor
        )
    }

    /**
     * Reacts only to ParticipantData items. It refreshes the selection vector, the checkmark, the
     * check-all box and the selected-count title after the adapter has toggled the row.
     */
    override fun onItemAction(view: RecyclerView?, holder: RecyclerView.ViewHolder?, item: TitledItem?) {
        if (item is ParticipantData) {
            selectedParticipantsList = participantAdapter.getSelectedParticipantVector()
            setCheckmarkEnabled(!participantAdapter.getSelectedParticipantVector().isEmpty())
            syncCheckAllState()
            updateSubtitleForSelection(
                participantAdapter.getSelectedParticipantVector().size().toInt()
            )
            return
        }
    }

    private fun onNavigationClicked(fragment: WaitingParticipantListFragment, view: View) {
        fragment.parentFragmentManager.popBackStack()
    }

    /**
     * Returns false in every case, so the Toolbar treats the click as not consumed, even after
     * admitting.
     */
    private fun onMenuItemClicked(fragment: WaitingParticipantListFragment, item: MenuItem): Boolean {
        if (item.itemId == R.id.actionbar_checkmark) {
            // Admitting comes before clearing. Clearing first would pass an empty vector to
            // admitParticipants.
            fragment.conversationDelegate.admitParticipants(fragment.selectedParticipantsList)
            fragment.selectedParticipantsList.clear()
            fragment.deselectAllParticipants()
            fragment.parentFragmentManager.popBackStack()
        }

        return false
    }

    /**
     * The tablet header's checkmark runs the same admit, clear, deselect and pop sequence as the
     * toolbar menu item.
     */
    private fun onCheckmarkClicked(fragment: WaitingParticipantListFragment, view: View) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, fragment, "Check Mark Clicked", null)
        fragment.conversationDelegate.admitParticipants(fragment.selectedParticipantsList)
        fragment.selectedParticipantsList.clear()
        fragment.deselectAllParticipants()
        fragment.parentFragmentManager.popBackStack()
    }

    private fun onCheckAllClicked(fragment: WaitingParticipantListFragment, view: View) {
        // The click has already toggled the box, so isChecked holds the new state.
        if (fragment.checkbox.isChecked) {
            fragment.selectAllParticipants()
        } else {
            fragment.deselectAllParticipants()
        }
        fragment.selectedParticipantsList = fragment.participantAdapter.getSelectedParticipantVector()
    }

    /**
     * Writes the same count title to both the toolbar and the tablet header, when the header
     * exists.
     */
    private fun updateTitleForCount(count: Int) {
        val resources = this.resources
        val title = resources.getString(R.string.call_waiting_participant_list, count)
        toolbar.title = title
        participantTabTitle?.text = title
    }

    /**
     * Changes only the toolbar title. For example, 2 of 5 selected shows the selected string with
     * 2, while 0 selected falls back to the count title for 5.
     */
    private fun updateSubtitleForSelection(selectedCount: Int) {
        if (selectedCount > 0) {
            val title = resources.getString(R.string.call_waiting_participant_list_selected, selectedCount)
            toolbar.title = title
            return
        }
        updateTitleForCount(participantSortedList.size())
    }

    /**
     * Unchecks every position, disables the checkmark and empties the adapter's selection. The
     * final call therefore passes 0 and restores the count title.
     */
    private fun deselectAllParticipants() {
        val checkedMap = participantAdapter.checkedStates
        for (position in 0 until participantAdapter.getItemCount()) {
            checkedMap.put(position, false)
            participantAdapter.notifyDataSetChanged()
        }
        setCheckmarkEnabled(false)
        participantAdapter.clearSelectedParticipants()
        updateSubtitleForSelection(participantAdapter.getSelectedParticipantVector().size().toInt())
    }

    // "check all" is ticked only when every listed participant is selected
    private fun syncCheckAllState() {
        // An empty list leaves the box unticked even though 0 equals 0, because of the size check.
        checkbox.isChecked =
            participantSortedList.size() == selectedParticipantsList.size().toInt() && participantSortedList.size() > 0
    }

    private fun setCheckmarkEnabled(isEnabled: Boolean) {
        // When the conversation cannot admit participants, this does nothing, so the item hidden
        // by hideCheckmarkWhenDisabled stays hidden and disabled.
        if (conversationDelegate.canAdmitParticipants()) {
            toolbar.menu.findItem(R.id.actionbar_checkmark).isEnabled = isEnabled
            checkmarkButton?.isEnabled = isEnabled
        }
    }

    private fun hideCheckmarkWhenDisabled() {
        // Hides and disables the toolbar item and removes the tablet button from layout when
        // admitting is not allowed.
        if (!conversationDelegate.canAdmitParticipants()) {
            toolbar.menu.findItem(R.id.actionbar_checkmark).isVisible = false
            toolbar.menu.findItem(R.id.actionbar_checkmark).isEnabled = false
            checkmarkButton?.visibility = View.GONE
        }
    }

    /**
     * The tablet header is a ViewStub inflated once for each newly created view. Its checkmark
     * runs onCheckmarkClicked, and its title text is then updated by updateTitleForCount.
     */
    private fun setupTabletTitle(view: View) {
        if (resources.getBoolean(R.bool.show_tablet_participant_title)) {
            val divider: View = ViewUtils.requireViewById(view, R.id.tablet_title_divider_line)
            val tabletTitle: ViewStub = ViewUtils.requireViewById(view, R.id.tablet_title)
            val inflatedView: View = tabletTitle.inflate()
            checkmarkButton = ViewUtils.requireViewById(inflatedView, R.id.actionbar_checkmark)
            divider.visibility = View.VISIBLE
            participantTabTitle = ViewUtils.requireViewById(inflatedView, R.id.participant_tab_title)
            checkmarkButton?.setOnClickListener { onCheckmarkClicked(this, it) }
        }
    }
}
