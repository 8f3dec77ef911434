/*
 * Backs a RecyclerView list of call participants taken from a SortedList, where each row shows an
 * avatar, a name and a checkbox that the user ticks to pick participants. The selection is held
 * twice: selectedParticipants keeps the participant objects, and checkedStates keeps a checked
 * flag for each row position. syncCheckedStates and rebuildSelectedParticipants bring one record
 * in line with the other. replaceData has to run before any bind or count, because data is
 * lateinit. While the adapter is attached, each full data change announces the new item count to
 * accessibility services.
 */
package com.cisco.jabber.telephony.call.participants

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector
import com.cisco.jabber.system.widgets.AvatarImageView
import com.cisco.jabber.widget.update.ContactFinder
import app.compat.AccessibilityUtils
import app.compat.ViewUtils
import app.contacts.TitledItem
import app.selection.SingleSelectAdapter
import app.ui.RecyclerItemCallback

class ParticipantSelectionAdapter(
    private val itemClickListener: RecyclerItemCallback<TitledItem>
) : SingleSelectAdapter<ParticipantSelectionAdapter.ParticipantViewHolder, TitledItem>(), ContactFinder {

    inner class ParticipantViewHolder(
        private val itemClickListener: RecyclerItemCallback<TitledItem>,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val avatarView: AvatarImageView =
            ViewUtils.requireViewById(itemView, R.id.contact_avatar)
        private val displayNameView: ParticipantTextView =
            ViewUtils.requireViewById(itemView, R.id.contact_display_name)
        val checkBox: CheckBox =
            ViewUtils.requireViewById(itemView, R.id.check_box)

        private lateinit var participantData: ParticipantData

        /**
         * Flipping isChecked here also fires the checkbox listener installed in onBindViewHolder,
         * so checkedStates is updated for this row's position as well as selectedParticipants.
         */
        private fun toggleSelection() {
            val isChecked = checkBox.isChecked
            if (isChecked) {
                checkBox.isChecked = false
                selectedParticipants.remove(participantData.participant)
            } else {
                checkBox.isChecked = true
                selectedParticipants.add(participantData.participant)
            }
        }

        fun bind(pItem: ParticipantData) {
            AvatarLoader.loadContactAvatar(avatarView, pItem.contact)
            bindParticipant(pItem)
        }

        fun bindParticipant(pItem: ParticipantData) {
            displayNameView.setParticipantName(pItem.getDisplayLabel(itemView.context), false, pItem.isHostRole())
            participantData = pItem
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            toggleSelection()
            // Rebinding every row restores each checkbox from checkedStates. It also triggers the
            // accessibility observer's onChanged, which announces the item count.
            notifyDataSetChanged()

            // The callback gets the RecyclerView from the clicked view's parent, so it is skipped
            // when the row is not directly inside a RecyclerView.
            if (v.parent is RecyclerView) {
                itemClickListener.onItemAction(v.parent as RecyclerView, this, participantData)
            }
        }
    }

    private lateinit var accAdapterDataObserver: RecyclerView.AdapterDataObserver

    private val selectedParticipants = ArrayList<TelephonyConversationParticipant>()

    /**
     * Keyed by row position rather than by participant. syncCheckedStates recomputes it from
     * selectedParticipants, for example after the list order changes.
     */
    val checkedStates = SparseBooleanArray()

    lateinit var data: SortedList<TitledItem>

    fun getSelectedParticipantVector(): TelephonyConversationParticipantVector {
        val selected = TelephonyConversationParticipantVector()
        for (i in selectedParticipants.indices) {
            selected.add(selectedParticipants[i])
        }

        return selected
    }

    /**
     * Marks every index of the new list as unchecked. selectedParticipants is left as it was.
     */
    fun replaceData(data: SortedList<TitledItem>) {
        this.data = data
        for (i in 0 until data.size()) {
            checkedStates.put(i, false)
        }
    }

    override fun getItem(position: Int): TitledItem = data[position]

    override fun getItemCount(): Int = data.size()

    /**
     * Ids are positions, so a row's id changes whenever its position changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bind(getItem(position) as (ParticipantData))

        // The listener replaces the one left on a reused holder before isChecked is set. The
        // assignment below therefore writes the stored value back to this position instead of to
        // the holder's previous row.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            checkedStates.put(position, isChecked)
        }

        holder.checkBox.isChecked = checkedStates.get(position)
    }

    override fun onBindViewHolder(
        holder: ParticipantViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payloads the row gets a full bind: avatar, name and checkbox.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        // A payload of Int 0 refreshes only the name label. The avatar and checkbox stay as they
        // are.
        payloads.forEach { payload ->
            if (payload is Int && payload == 0) {
                holder.bindParticipant(getItem(position) as (ParticipantData))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.waiting_participant_list_item, parent, false)
        return ParticipantViewHolder(itemClickListener, view)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Only onChanged is overridden, so range notifications such as item inserts make no
        // announcement.
        accAdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // Tell accessibility services how many items the list now holds
                AccessibilityUtils.announceItemCount(recyclerView, itemCount)
            }
        }
        registerAdapterDataObserver(accAdapterDataObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        unregisterAdapterDataObserver(accAdapterDataObserver)
    }

    /**
     * Returns true only if the participant was in the selection. A null argument removes nothing
     * unless the list holds null. checkedStates is not touched.
     */
    fun removeParticipant(participantData: ParticipantData?): Boolean {
        if (selectedParticipants.remove(participantData?.participant)) {
            return true
        }

        return false
    }

    fun clearSelectedParticipants() {
        selectedParticipants.clear()
    }

    /**
     * Selects every ParticipantData row and skips other TitledItem kinds. Checkboxes stay stale
     * until syncCheckedStates runs.
     */
    fun rebuildSelectedParticipants() {
        selectedParticipants.clear()
        for (i in 0 until itemCount) {
          if (data[i] is ParticipantData) {
            selectedParticipants.add((data[i] as ParticipantData).participant)
          }
        }
    }

    /**
     * Expects every row to be a ParticipantData, because the cast throws ClassCastException
     * otherwise. Example: with rows A, B, C and only B selected, checkedStates becomes {0:false,
     * 1:true, 2:false}.
     */
    fun syncCheckedStates() {
        for (i in 0 until itemCount) {
            val data: ParticipantData = getItem(i) as (ParticipantData)

            if (selectedParticipants.contains(data.participant)) {
                checkedStates.put(i, true)
            } else {
                checkedStates.put(i, false)
            }
        }
    }

    /**
     * Gives contact lookup for a row. Non-participant rows give null.
     */
    override fun getContact(position: Int): Contact? {
        val item = getItem(position)
        if (item is ParticipantData) {
            return item.contact
        }
        return null
    }
}
