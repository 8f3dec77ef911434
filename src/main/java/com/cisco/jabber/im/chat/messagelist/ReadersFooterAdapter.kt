/*
 * Adds one extra row after the last chat message that shows up to seven reader avatars with
 * presence and typing animation, plus a label counting the remaining readers. The adapter owns a
 * presence watch list and registers itself as its listener. Each ReadersFooterMessage it builds
 * clears that list and then watches its own contacts, so replacing the footer also replaces the
 * watches. Presence changes trigger a full rebind of the footer row. Typing changes use a partial
 * rebind that carries a TypingStatusChanged payload.
 */
package com.cisco.jabber.im.chat.messagelist

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cisco.im.intune.R
import com.cisco.jabber.im.teams.ReadersActivity
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipantVector
import com.cisco.jabber.service.im.data.IChatMsg
import app.startup.BaseFragment
import app.presence2.ContactPresenceListener
import app.presence2.PresenceWatchList

class ReadersFooterAdapter(fragment: BaseFragment, participants: InstantMessageParticipantVector) : MessageListAdapter(fragment), ContactPresenceListener {


    private var footerItem: ReadersFooterMessage? = null
    private var footerVisible = true
    /**
     * This adapter is the listener, so onContactPresenceChanged fires for contacts that a footer
     * message starts watching.
     */
    private val presenceHelper: PresenceWatchList = PresenceWatchList("MessageListAdapterWrapper", this)

    init {
        footerItem = ReadersFooterMessage(participants, presenceHelper)
    }

    /**
     * Drops every presence watch; a later setParticipants registers watches again through the new
     * footer message.
     */
    fun stopPresenceUpdates() {
        presenceHelper.clearWatches()

    }

    fun setParticipants(participants: InstantMessageParticipantVector) {
        // Building the message clears the old watches and watches the new contacts; the footer row
        // is then fully rebound.
        footerItem = ReadersFooterMessage(participants, presenceHelper)
        notifyItemChanged(getMessageCount() - 1)
    }

    fun notifyTypingChanged(participant: InstantMessageParticipant?, typing: Boolean) {
        // Matches by contact URI; a null footer or no match yields -1.
        val index = footerItem?.getParticipantList()?.indexOfFirst { TextUtils.equals(it.contact?.uri, participant?.contact?.uri) } ?: -1
        // Slots 0 to 6 get a targeted update. Any other index is sent as -1, which makes setTyping
        // resync every slot from the participants' own typing flags.
        if (index in 0..6) {
            notifyItemChanged(getMessageCount() - 1, TypingStatusChanged(index, typing))
        } else {
            notifyItemChanged(getMessageCount() - 1, TypingStatusChanged(-1, typing))
        }
    }

    override fun onContactPresenceChanged(contact: Contact?) {
        val index = footerItem?.getParticipantList()?.indexOfFirst { TextUtils.equals(it.contact?.uri, contact?.uri) } ?: -1
        // Only contacts shown in one of the seven slots cause the footer row to rebind.
        if (index in 0..6) {
            notifyItemChanged(getMessageCount() - 1)
        }

    }

    override fun getItemViewType(position: Int) =
            if (position == getMessageCount() - 1 && footerVisible)
                IChatMsg.MessageTypes.FOOTER_ACTIVITY_MESSAGE.ordinal
            else
                super.getItemViewType(position)

    // One extra slot at the end for the readers footer while it is shown.
    override fun getMessageCount(): Int = super.getMessageCount() + if (footerVisible) 1 else 0


    override fun getMessage(position: Int): IChatMsg =
            if (position == getMessageCount() - 1 && footerVisible)
                /**
                 * The fallback builds an empty footer, and its constructor clears the shared
                 * presence watch list as a side effect.
                 */
                footerItem ?: ReadersFooterMessage(null, presenceHelper)
            else
                super.getMessage(position)

    override fun onBindViewHolder(holder: BaseMessageViewHolder<*>, position: Int, payloads: MutableList<Any>) {

        // Payloads are handled here only for the footer row bound to a ReadersFooterViewHolder.
        // Everything else, including a bind with no payloads, gets a full bind.
        if (payloads.isEmpty() || !footerVisible || position != getMessageCount() - 1 || holder !is ReadersFooterViewHolder) {
            super.onBindViewHolder(holder, position, payloads)
            return
        } else {
            // Payloads other than TypingStatusChanged are ignored.
            payloads.forEach {
                if (it is TypingStatusChanged) {
                    holder.setTyping(it.index, it.isTyping)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder<*> {
        if (viewType == IChatMsg.MessageTypes.FOOTER_ACTIVITY_MESSAGE.ordinal) {
            // The conversation URI is kept so that a tap on the footer can open the readers screen
            // for this conversation.
            return ReadersFooterViewHolder(parent, R.layout.chat_bottom_readers, conversation.uri)
        } else {
            return super.onCreateViewHolder(parent, viewType)
        }
    }

    class ReadersFooterViewHolder(parent: ViewGroup, resId: Int, conversationId: String) : BaseMessageViewHolder<ReadersFooterMessage>(parent, resId) {

        private val container: View = findViewById(R.id.chat_bottom_readers_container)
        private val readerAvatar1: TypingAvatarLayout = findViewById(R.id.reader_1)
        private val readerAvatar2: TypingAvatarLayout = findViewById(R.id.reader_2)
        private val readerAvatar3: TypingAvatarLayout = findViewById(R.id.reader_3)
        private val readerAvatar4: TypingAvatarLayout = findViewById(R.id.reader_4)
        private val readerAvatar5: TypingAvatarLayout = findViewById(R.id.reader_5)
        private val readerAvatar6: TypingAvatarLayout = findViewById(R.id.reader_6)
        private val readerAvatar7: TypingAvatarLayout = findViewById(R.id.reader_7)
        /**
         * Slot i shows entry i of the footer's participant list.
         */
        private val readerAvatars = arrayListOf(readerAvatar1, readerAvatar2, readerAvatar3, readerAvatar4, readerAvatar5, readerAvatar6, readerAvatar7)

        private val readersMoreText: TextView = findViewById(R.id.readers_more)


        init {
            container.setOnClickListener { onContainerClick(this, conversationId, it) }
        }


        private fun onContainerClick(holder: ReadersFooterViewHolder, conversationId: String, view: View) {
            // participantCount counts every participant passed in, not only the kept ones, so the
            // screen opens whenever at least one was given.
            if (holder.message?.participantCount ?: 0 > 0) {
                ReadersActivity.start(view.context, conversationId)

            }
        }

        override fun bind(msg: ReadersFooterMessage) {

            super.bind(msg)

            val participants = msg.getParticipants()
            var itemCount = msg.participantCount

            // Example: with 10 participants, seven avatars are shown and the label reads 3.
            // itemCount becomes -1, so the loop below hides no slot.
            if (itemCount > 7) {
                readersMoreText.visibility = View.VISIBLE
                readersMoreText.text = readersMoreText.context.getString(R.string.readers_more_count, (itemCount - 7))
                itemCount = -1
            } else {
                readersMoreText.visibility = View.GONE
            }

            participants.forEachIndexed { index, p ->
                if (index < 7) {
                    readerAvatars[index].visibility = View.VISIBLE
                    readerAvatars[index].setAvatar(p.contact)
                    readerAvatars[index].updatePresence(p.contact)
                    setTyping(index, p.isTyping)
                }
            }
            // Example: with 4 participants, slots 4 to 6 are hidden.
            if (itemCount >= 0) {
                for (i in itemCount..readerAvatars.size - 1) {
                    readerAvatars[i].visibility = View.GONE
                }
            }
        }


        fun setTyping(index: Int, isTyping: Boolean) {
            // The isTyping argument is used only for a single slot. The full resync reads each
            // participant's own flag and skips slots past the list size.
            if (index < 0 || index > 6) {
                //bind full set
                readerAvatars.forEachIndexed { i, typingAvatarLayout ->
                    if (i < message.getParticipantList().size) {
                        if (message.getParticipantList()[i].isTyping) {
                            typingAvatarLayout.startTyping()
                        } else {
                            typingAvatarLayout.stopTyping()
                        }
                    }
                }

            } else {
                if (isTyping) {
                    readerAvatars[index].startTyping()
                } else {
                    readerAvatars[index].stopTyping()
                }
            }

        }
    }

    class ReadersFooterMessage(participants: InstantMessageParticipantVector?, helper: PresenceWatchList) : IChatMsg {
        override fun getType(): IChatMsg.MessageTypes? {
            return IChatMsg.MessageTypes.FOOTER_ACTIVITY_MESSAGE
        }

        override fun getTimestamp(): Long {
            // The largest possible timestamp, so the footer is never older than a real message.
            return Long.MAX_VALUE
        }

        override fun getDisplayText(context: Context): String {
            return ""
        }

        override fun getId(): String {
            return ""
        }

        override fun getSender(): String {
            return ""
        }

        override fun getText(): String {
            return "Recipient Message"
        }


        private val participants: ArrayList<InstantMessageParticipant> = arrayListOf<InstantMessageParticipant>()
        /**
         * Here participants is the constructor vector, not the list above. So this is the full
         * count even past seven, and zero when the vector is null.
         */
        val participantCount =  if(participants!=null) participants.size().toInt() else 0

        init {

            // Each new footer message resets the shared watch list before watching its own
            // contacts.
            helper.clearWatches()

            // Reads at most the first seven vector entries and skips those without a contact. The
            // kept list can therefore be shorter than seven even when the count is larger.
            for (i in 0..Math.min(7,participantCount)-1) {
                val participant = participants?.get(i)
                if (participant != null && participant.contact != null) {
                    this.participants.add(participant)

                    helper.startWatching(participant.contact)
                }
            }

        }

        fun getParticipants(): List<InstantMessageParticipant> {

            return participants
        }

        fun getParticipantList(): ArrayList<InstantMessageParticipant> {

            return participants
        }
    }

    /**
     * Partial-bind payload; an index of -1 means resync all slots.
     */
    private data class TypingStatusChanged(val index: Int, val isTyping: Boolean)

    companion object


}
