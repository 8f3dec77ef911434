/*
 * Shows call participants from a SortedList as rows with avatar, name, presenter badge and a radio
 * button, and tracks one selected row. A full bind sets every view; a bind with Int payloads
 * refreshes only the name or the presenter badge. Tapping a row reports the item to the callback,
 * stores its position as selected and rebinds every row. setItems must run before any bind or
 * count, since data is lateinit and reading it earlier throws. While attached, an observer pushes
 * the item count to accessibility after full data changes.
 */
package com.cisco.jabber.telephony.call.participants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import app.compat.AccessibilityUtils
import app.compat.ViewUtils
import app.contacts.TitledItem
import app.selection.SingleSelectAdapter
import app.ui.RecyclerItemCallback
import com.cisco.im.intune.R
import com.cisco.jabber.contact.AvatarLoader
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.system.widgets.AvatarImageView
import com.cisco.jabber.widget.update.ContactFinder

class ParticipantListAdapter(private val clickListener: RecyclerItemCallback<TitledItem>) :
    SingleSelectAdapter<ParticipantListAdapter.ParticipantViewHolder, TitledItem>(), ContactFinder {

    /**
     * -1 matches no position, so every radio button shows unchecked.
     */
    private var selectedPosition = -1
    /**
     * One-shot flag, consumed by the next full bind.
     */
    private var resetSelection = false
    private lateinit var data: SortedList<TitledItem>
    private lateinit var accAdapterDataObserver: RecyclerView.AdapterDataObserver

    fun setItems(data: SortedList<TitledItem>) {
        this.data = data
    }

    override fun getItem(position: Int): TitledItem {
        return data.get(position)
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Assumes every item is ParticipantData; any other TitledItem throws ClassCastException
        // here, while getContact checks the type instead.
        val pItem = getItem(position) as ParticipantData
        holder.bind(pItem)

        // Runs before isChecked is set, so the first full bind after setResetSelection(true)
        // clears the selection and that row shows unchecked; rows already on screen keep their
        // state until rebound.
        if (resetSelection) {
            // reset the selection only once
            selectedPosition = -1
            resetSelection = false
        }
        holder.radioButton.isChecked = position == selectedPosition
    }

    override fun onBindViewHolder(
        holder: ParticipantViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Int payload 0 refreshes the name and 3 the presenter badge; others are ignored. For
        // example, [0, 3] does both, while [5] rebinds nothing. The radio button is left as it is
        // on this path.
        if (payloads.isNotEmpty()) {
            var contactChanged = false
            var presentingChanged = false
            for (payload in payloads) {
                if (payload is Int) {
                    if (payload == 0) {
                        contactChanged = true
                    } else if (payload == 3) {
                        presentingChanged = true
                    }
                }
            }

            val pItem = getItem(position) as ParticipantData
            if (contactChanged) {
                holder.bindContact(pItem)
            }
            if (presentingChanged) {
                holder.bindPresenting(pItem)
            }

        } else {
            // No payloads means a full bind, including the selection handling.
            onBindViewHolder(holder, position)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.assign_participant_list_item, parent, false)
        return ParticipantViewHolder(clickListener, itemView)
    }

    override fun getItemCount() = data.size()

    /**
     * IDs are positions, so an item's ID changes whenever the sorted list reorders.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * onCreateViewHolder ignores viewType and inflates the same layout for every type.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].type
    }

    fun setResetSelection(reset: Boolean) {
        resetSelection = reset
    }

    fun setSelectedPosition(pos: Int) {
        selectedPosition = pos
    }

    inner class ParticipantViewHolder(
        private var clickListener: RecyclerItemCallback<TitledItem>,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val avatarView: AvatarImageView =
            ViewUtils.requireViewById(itemView, R.id.contact_avatar)
        private val presenterView: TextView =
            ViewUtils.requireViewById(itemView, R.id.active_presenter)
        private val displayNameView: ParticipantTextView =
            ViewUtils.requireViewById(itemView, R.id.contact_display_name)
        val radioButton: RadioButton =
            ViewUtils.requireViewById(itemView, R.id.radio_btn)
        /**
         * Assigned in bindContact; onClick reads it.
         */
        lateinit var participant: TitledItem

        fun bind(pItem: ParticipantData) {
            AvatarLoader.loadContactAvatar(avatarView, pItem.contact)
            bindContact(pItem)
            bindPresenting(pItem)
        }

        fun bindContact(pItem: ParticipantData) {
            val context = this@ParticipantViewHolder.itemView.context
            displayNameView.setParticipantName(
                pItem.getDisplayLabel(context),
                false,
                pItem.isHostRole
            )
            participant = pItem
            // The listener is attached only after participant is assigned, so onClick never reads
            // it uninitialized.
            itemView.setOnClickListener(this)
        }

        fun bindPresenting(pItem: ParticipantData) {
            ViewUtils.setVisibleOrGone(presenterView, pItem.participant.presenting)
        }

        /**
         * The callback fires only when the clicked view's direct parent is a RecyclerView, but the
         * selection updates either way. If the row is no longer bound, bindingAdapterPosition is
         * RecyclerView.NO_POSITION (-1), which clears the selection. notifyDataSetChanged then
         * rebinds all rows, so only the new row's radio button shows as checked.
         */
        override fun onClick(v: View?) {
            val parent = v?.parent
            if (parent is RecyclerView) {
                clickListener.onItemAction(parent, this, participant)
            }

            setSelectedPosition(bindingAdapterPosition)
            notifyDataSetChanged()
        }
    }


    /**
     * Returns null for non-participant items instead of throwing.
     */
    override fun getContact(position: Int): Contact? {
        return when (val item = getItem(position)) {
            is ParticipantData -> {
                item.contact
            }
            else -> {
                null
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // A new observer is created on each attach, and detach unregisters whichever observer was
        // stored last.
        accAdapterDataObserver =
            ListChangeObserver(recyclerView, this@ParticipantListAdapter)
        registerAdapterDataObserver(accAdapterDataObserver)

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        unregisterAdapterDataObserver(accAdapterDataObserver)
    }

    internal class ListChangeObserver(
        private val recyclerView: RecyclerView,
        private val adapter: ParticipantListAdapter
    ) :
        RecyclerView.AdapterDataObserver() {
        /**
         * Only full-change notifications reach this override, such as the notifyDataSetChanged in
         * onClick; range notifications go to the base class's methods.
         */
        override fun onChanged() {
            super.onChanged()
            AccessibilityUtils.updateItemCount(recyclerView, adapter.itemCount)
        }
    }
}
