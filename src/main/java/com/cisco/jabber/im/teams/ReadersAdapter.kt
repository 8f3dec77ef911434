/*
 * Shows who has read a message. Each row holds a participant's name, presence, avatar and read
 * time. Participants are kept in a ContactObserverList built together with this adapter. A full
 * bind fills the whole row. notifyPhotoChanged and notifyPresenceChanged find a row by uri and
 * send an event payload, so only the avatar or presence is redrawn. A "contactName" string payload
 * refreshes just the name and avatar.
 */
package com.cisco.jabber.im.teams

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.im.teams.mode.ContactObserverList
import com.cisco.jabber.im.teams.mode.InstantMessageParticipantInfo
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.system.widgets.AvatarLayout
import com.cisco.jabber.utils.ChatDateFormatter
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.widget.update.ContactFinder
import app.compat.ViewUtils

class ReadersAdapter(readers: List<InstantMessageParticipantInfo>) : RecyclerView.Adapter<ReadersAdapter.ReaderViewHolder>(), ContactFinder {
    /**
     * Assigned in init from the constructor list and this adapter.
     */
    private val participantEntryList: ContactObserverList<InstantMessageParticipantInfo>

    class ReaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TeamsParticipantTextView = ViewUtils.requireViewById(itemView, R.id.reader_name)
        private val presenceView: TextView = ViewUtils.requireViewById(itemView, R.id.reader_presence)
        private val avatarView: AvatarLayout = ViewUtils.requireViewById(itemView, R.id.reader_avatar)
        private val timeStampView: TextView = ViewUtils.requireViewById(itemView, R.id.reader_time_stamp)
        private var participantInfo: InstantMessageParticipantInfo? = null

        private fun openProfile(contact: Contact?, v: View) {
            ContactUtils.openProfile(v.context, contact)
        }

        private fun openChat(contact: Contact?, v: View) {
            ChatUtils.startChat(v.context, contact)
        }

        // Keeps the participant so refreshName can read it again later without a new bind.
        fun bind(instantMessageParticipant: InstantMessageParticipantInfo) {
            participantInfo = instantMessageParticipant
            val contact: Contact? = instantMessageParticipant.infoContact
            val displayName: String? = instantMessageParticipant.displayName
            nameView.setParticipant(displayName, contact?.getExternalDomain() ?: "",
                    contact?.IsExternal() ?: false)

            // Converts milliseconds to seconds by integer division. For example, 1500 gives 1, and
            // anything under 1000 gives 0, which leaves the time empty.
            val readTimeValue: Long = instantMessageParticipant.lastReadTime / 1000 //ms -> sec
            if (readTimeValue > 0) {
                val readTimeDiff: String = ChatDateFormatter.formatDateOrTime(JabberApplication.getAppContext(), readTimeValue)
                timeStampView.setText(readTimeDiff)
            } else {
                // Cleared explicitly because the holder is reused and may still show an older
                // time.
                timeStampView.setText("")
            }

            // A tap on the avatar opens the profile and a tap elsewhere on the row starts a chat.
            // Both use the contact captured at bind time, which may be null.
            avatarView.setOnClickListener { view -> openProfile(contact, view) }
            itemView.setOnClickListener { view -> openChat(contact, view) }
            avatarView.setAvatar(contact)
            // Presence is only updated when a contact exists.
            contact?.let { updatePresence(it) }
        }

        fun updateAvatar(contact: Contact) {
            avatarView.setAvatar(contact)
        }

        // Reads the stored participant again, so it shows whatever display name and contact it
        // holds now.
        fun refreshName() {
            val contact: Contact? = participantInfo?.infoContact
            avatarView.setAvatar(contact)
            nameView.setParticipant(
                    participantInfo?.displayName,
                    contact?.externalDomain ?: "",
                    contact?.IsExternal() ?: false)
        }

        fun updatePresence(contact: Contact) {
            avatarView.updatePresence(contact)
            // This ContactUtils is a different class from the one imported at the top.
            val presenceText: String? = com.cisco.jabber.utils.ContactUtils.getStatusText(itemView.context, contact)
            // An empty status hides the presence line instead of leaving a blank gap.
            if (!TextUtils.isEmpty(presenceText)) {
                presenceView.setText(presenceText)
                presenceView.visibility = View.VISIBLE
            } else {
                presenceView.visibility = View.GONE
            }
        }
    }

    override fun getContact(position: Int): Contact? {
        return participantEntryList[position].infoContact
    }

    override fun getItemCount(): Int {
        return participantEntryList.size
    }

    fun clearParticipants() {
        participantEntryList.clear()
    }

    override fun onBindViewHolder(holder: ReaderViewHolder, position: Int) { holder.bind(participantEntryList[position]) }

    override fun onBindViewHolder(holder: ReaderViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payload, RecyclerView expects a full rebind, so this delegates to the
        // two-argument bind.
        if (payloads.size == 0) {
            onBindViewHolder(holder, position)
        } else {
            for(obj in payloads) {
                // Events match by type, while the name refresh matches the string "contactName" by
                // equality. Payloads of any other kind are ignored.
                when(obj) {
                    is PhotoChangeEvent ->
                        holder.updateAvatar(obj.contact)
                    is PresenceChangeEvent -> holder.updatePresence(obj.contact)
                    "contactName" -> holder.refreshName()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReaderViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.teams_readers_list_item, parent, false)
        return ReaderViewHolder(v)
    }

    fun notifyPhotoChanged(uri: String?) {
        // The uri is first resolved to a contact, and an unknown uri does nothing. Rows are then
        // compared against the resolved contact's uri, and only the first match is refreshed.
        ContactUtils.findContact(uri)?.let { contact ->
            var position = -1
            // The counter starts at -1, so the first item gets position 0.
            for (item in participantEntryList) {
                position++
                if (TextUtils.equals(item.uri, contact.uri)) {
                    if (position >= 0 && position < participantEntryList.size) {
                        // The payload makes RecyclerView call the three-argument bind, which swaps
                        // only the avatar.
                        notifyItemChanged(position, PhotoChangeEvent(contact))
                        break
                    }
                }
            }
        }
    }

    fun notifyPresenceChanged(contact: Contact?) {
        // A null contact does nothing. Otherwise the first row with the same uri gets a
        // presence-only refresh.
        contact?.let {
            var position = -1
            for (item in participantEntryList) {
                position++
                if (TextUtils.equals(item.uri, it.uri)) {
                    if (position >= 0 && position < participantEntryList.size) {
                        notifyItemChanged(position, PresenceChangeEvent(it))
                        break
                    }
                }
            }
        }
    }

    /**
     * These wrap the changed contact as a payload, so the bind with payloads can tell an avatar
     * update from a presence update.
     */
    data class PhotoChangeEvent(public val contact: Contact)
    data class PresenceChangeEvent(public val contact: Contact)

    init {
        this.participantEntryList = ContactObserverList(readers, this)
    }
}
