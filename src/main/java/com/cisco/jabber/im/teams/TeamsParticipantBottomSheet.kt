/*
 * Bottom sheet for one conversation participant that shows name, email, status and avatar, and
 * offers opening the contact, removing the participant and changing moderator rights. onCreate
 * resolves the conversation from the host activity's intent. onViewCreated then finds the views,
 * matches the URI from the fragment arguments against the conversation's participants and binds
 * that contact. The presence watch starts in onStart and is cleared in onStop, so avatar updates
 * arrive only while the sheet is started. Kick and moderator actions go straight to the
 * conversation object, and kicking first asks for confirmation.
 */
package com.cisco.jabber.im.teams

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.im.teams.mode.InstantMessageParticipantInfo
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.contactservicemodule.ContactVector
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.system.widgets.AvatarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.compat.ViewUtils
import app.startup.DialogUtils
import app.presence2.ContactPresenceListener
import app.presence2.PresenceWatchList

class TeamsParticipantBottomSheet :
    BottomSheetDialogFragment(),
    ContactPresenceListener,
    View.OnClickListener {
    /**
     * Empty when the intent lacks the extra; the empty string is still passed to
     * getOrCreateActiveConversation.
     */
    private lateinit var conversationUri: String
    private lateinit var conversation: InstantMessageConversation
    private lateinit var imConversationDelegate: IMConversation
    private lateinit var participantInfo: InstantMessageParticipantInfo
    /**
     * Empty when the arguments lack "teams_participant_id"; loadParticipant then matches nobody.
     */
    private lateinit var participantUri: String
    /**
     * Set together with participantInfo, only by loadParticipant on a match; bindContact and
     * onStart read it and throw if no participant matched.
     */
    private lateinit var contact: Contact

    private lateinit var avatar: AvatarLayout
    private lateinit var contactNameText: TextView
    private lateinit var contactEmailText: TextView
    private lateinit var contactPresenceText: TextView

    private lateinit var removeModerator: TextView
    private lateinit var setModerator: TextView

    private lateinit var removeFromSpace: TextView
    private lateinit var profileContainer: LinearLayout

    /**
     * For self, the message depends on whether self is the only participant left: a size of 1
     * gives leave_space_last_one and a size of 3 gives leave_space_msg. For anyone else, the
     * message names the participant.
     */
    private fun buildRemoveMessage(): String {
        if (ContactUtils.isSelfUri(participantUri)) {
            // remove self
            return if (1L == imConversationDelegate.conversationInstance.allParticipants.size()) {
                getString(R.string.leave_space_last_one)
            } else {
                getString(R.string.leave_space_msg)
            }
        } else {
            // remove others
            return getString(
                R.string.teams_participant_remove_from_space_dialog_message,
                participantInfo.displayName
            )
        }
    }

    /**
     * Uses the same isSelfUri test as buildRemoveMessage and getRemoveTitleRes, so the title,
     * message and button all agree.
     */
    private fun getRemoveButtonLabel() = if (ContactUtils.isSelfUri(
            participantUri
        )
    ) {
        R.string.ok
    } else R.string.teams_participant_remove_from_space_ok_button

    /**
     * Reports to this fragment's onContactPresenceChanged.
     */
    private val contactPresenceObserver =
        PresenceWatchList("TeamsParticipantBottomDialogFragment", this)

    /**
     * Scans the participants in order and stops at the first URI match. A null vector, null
     * entries or an empty participantUri leave both fields unset.
     */
    private fun loadParticipant() {
        val vector = conversation.allParticipants
        vector?.let {
            for (i in 0 until vector.size().toInt()) {
                vector.get(i)?.let { participant ->
                    if (!TextUtils.isEmpty(participantUri)) {
                        // Kotlin String.equals with a null uri gives false, not an exception.
                        if (participantUri.equals(participant.uri)) {
                            participantInfo = InstantMessageParticipantInfo(participant)
                            contact = participant.contact
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Serves as both the remove row text and the confirmation dialog title.
     */
    private fun getRemoveTitleRes() = if (ContactUtils.isSelfUri(
            participantUri
        )
    ) {
        R.string.teams_leave_space
    } else R.string.teams_participant_remove_from_space

    private fun bindContact() {
        contactNameText.setText(participantInfo.displayName)
        contactEmailText.text = contact.emailAddress
        // Fully qualified because the imported ContactUtils is a different class.
        contactPresenceText.text = com.cisco.jabber.utils.ContactUtils.getStatusText(context, contact)
        avatar.setAvatar(contact)
        avatar.updatePresence(contact)
        // Reads participantInfo.isAdmin, so it must run after loadParticipant.
        updateActionVisibility()
    }

    private fun kickParticipant() {
        // KickParticipants takes a vector, so the single contact is wrapped in one.
        ContactVector().apply { add(contact) }.also {
            conversation.KickParticipants(it)
        }
        dismiss()
    }

    private fun removeModerator() {
        // Moderator changes are keyed by the contact's uuid, not its URI.
        conversation.RemoveModerator(contact.uuid)
        dismiss()
    }

    private fun assignModerator() {
        conversation.AssignModerator(contact.uuid)
        dismiss()
    }

    /**
     * The remove row depends only on the kick capability. The moderator rows show only when the
     * conversation is moderated and the user may assign moderators. Then exactly one shows: for
     * example, isAdmin false shows set and hides remove.
     */
    private fun updateActionVisibility() {
        if (conversation.capabilities.kickParticipants) {
            removeFromSpace.visibility = View.VISIBLE
            removeFromSpace.text = resources.getString(getRemoveTitleRes())
        } else {
            removeFromSpace.visibility = View.GONE
        }
        if (conversation.isModerated) {
            if (conversation.capabilities.assignModerator) {
                if (participantInfo.isAdmin) {
                    setModerator.visibility = View.GONE
                    removeModerator.visibility = View.VISIBLE
                } else {
                    setModerator.visibility = View.VISIBLE
                    removeModerator.visibility = View.GONE
                }
                // Returning here keeps the fallback below from hiding both rows.
                return
            }
        }
        setModerator.visibility = View.GONE
        removeModerator.visibility = View.GONE
    }

    /**
     * activity!! throws if the fragment is detached. Only the confirm button kicks; cancelling
     * does nothing.
     */
    private fun showRemoveConfirmation() {
        DialogUtils.showIconDialog(
            activity!!,
            getString(getRemoveTitleRes()),
            buildRemoveMessage(),
            getRemoveButtonLabel()
        ) { _, _ ->
            kickParticipant()
        }.setCancelable(true)
    }

    private fun openProfile() {
        ContactUtils.callContact(activity, contact)
        dismiss()
    }

    /**
     * The parameter shadows the field. Only the avatar is refreshed; the presence text keeps the
     * value from bindContact.
     */
    override fun onContactPresenceChanged(contact: Contact?) {
        contact?.let {
            avatar.setAvatar(contact)
            avatar.updatePresence(contact)
        }
    }

    /**
     * Dispatches by view id. Any click, including an unknown id, ends in dismiss.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.profile_container -> openProfile()
            R.id.remove_from_space -> showRemoveConfirmation()
            R.id.remove_moderator -> removeModerator()
            R.id.set_as_moderator -> assignModerator()
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null activity or a missing extra falls back to the empty string.
        conversationUri = activity?.intent?.getStringExtra("KEY_TEAMS_CONVERSATION_ID")
            ?: ""

        imConversationDelegate = JcfServiceManager
            .getInstance()
            .imServiceManager
            .imServiceDelegate
            .getOrCreateActiveConversation(conversationUri)

        // Cached so every later action works on this one instance.
        conversation = imConversationDelegate.conversationInstance
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment is not attached.
        val dialog = BottomSheetDialog(context!!, theme)
        ViewUtils.adjustBottomSheetWidth(dialog)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the view itself.
        return inflater.inflate(
            R.layout.teams_participant_bottom_sheet_dialog,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()
        // onStart follows onViewCreated, so contact has already been loaded here.
        contactPresenceObserver.startWatching(contact)
    }

    override fun onStop() {
        super.onStop()
        // Stops presence callbacks while the sheet is stopped.
        contactPresenceObserver.clearWatches()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        avatar = ViewUtils.requireViewById(view, R.id.contact_avatar) as AvatarLayout
        contactNameText = ViewUtils.requireViewById(view, R.id.contact_name_text) as TextView
        contactEmailText = ViewUtils.requireViewById(view, R.id.contact_email) as TextView
        contactPresenceText = ViewUtils.requireViewById(view, R.id.presence_text) as TextView

        removeModerator = ViewUtils.requireViewById(view, R.id.remove_moderator) as TextView
        removeModerator.setOnClickListener(this)

        setModerator = ViewUtils.requireViewById(view, R.id.set_as_moderator) as TextView
        setModerator.setOnClickListener(this)

        removeFromSpace = ViewUtils.requireViewById(view, R.id.remove_from_space) as TextView
        removeFromSpace.setOnClickListener(this)

        profileContainer = ViewUtils.requireViewById(view, R.id.profile_container) as LinearLayout
        profileContainer.setOnClickListener(this)

        // Must be set before loadParticipant, which compares against it.
        participantUri = arguments?.getString("teams_participant_id") ?: ""
        loadParticipant()
        bindContact()
    }

    companion object {
        /**
         * The bundle supplies only the participant URI. The conversation id comes from the host
         * activity's intent.
         */
        fun newInstance(bundle: Bundle): TeamsParticipantBottomSheet {
            return TeamsParticipantBottomSheet().apply {
                arguments = bundle
            }
        }
    }
}
