/*
 * Builds a contact picker in which the chosen contacts appear as chips in a recipient field, with
 * local search, and on Done starts a one-to-one chat, a group chat or a space, or adds people to
 * an existing conversation. The `selectedContacts` list is the shared state: both list adapters
 * read it, `listObserver` mirrors its changes into chips, the subtitle, the menu and the topic
 * field, and removing a chip removes the contact from it. `onCreate` reads the intent and builds
 * the adapters, `onViewCreated` binds the views and seeds the selection, and `onStart`/`onStop`
 * attach and detach the observers. The optional `conversation` picks the mode: a non-room group, a
 * shared room, a persistent room or, when null, a new chat.
 */
package com.cisco.jabber.im.startchat

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.search.adapter.ContactListAdapter
import app.search.adapter.SearchResultsAdapter
import app.contacts2.ChipItem
import com.cisco.im.intune.R
import com.cisco.jabber.app.upgrade.IpChangedEvent
import com.cisco.jabber.common.widget.EmptyRecyclerLayout
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.contact.PresenceWatcher
import com.cisco.jabber.contact.search.AbsSearchFragment
import com.cisco.jabber.contact.search.SearchItemStateView
import com.cisco.jabber.im.startchat.chip.ContactChip
import com.cisco.jabber.im.startchat.chip.RecipientEditTextView
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.ContactDelegate
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule.IM
import com.cisco.jabber.utils.NetworkUtils
import contacts.ContactList
import contacts.ObservableList.ListObserver
import app.startup.DialogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.core.view.ViewCompat
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher
import app.presence2.ContactPresenceListener
import com.cisco.jabber.ui.attachScrollListener
import java.util.HashSet

class StartChatFragment : AbsSearchFragment(), RecipientEditTextView.OnQueryTextListener,
    RecipientEditTextView.OnChipChangeListener, ContactPresenceListener {

    /**
     * Contact URIs from the intent's "DefaultContacts" extra. They are turned into selected
     * contacts once and then cleared.
     */
    private val defaultContactUris = HashSet<String>()

    /**
     * The single selection list. Both adapters receive this same instance, and the chips in
     * `editTextView` follow its insertions and removals through `listObserver`.
     */
    private val selectedContacts = ContactList()

    /**
     * URIs of people already in the conversation. The adapters get this set in `onCreate` and it
     * is filled later in `onViewCreated`, so the adapters see entries that are added after they
     * are built.
     */
    private val excludedUris = HashSet<String>()

    /**
     * Keeps the UI in step with `selectedContacts` while registered (`onStart` to `onStop`). Every
     * change refreshes the subtitle, the menu and the topic visibility; insertions and removals
     * also add or remove the matching chip.
     */
    private val listObserver: ListObserver<Contact> = object : ListObserver<Contact> {
        override fun onChanged() {
            refreshViews()
        }

        override fun onItemRemoved(index: Int, item: Contact) {
            refreshViews()
            editTextView.removeChip(ContactChip(item))
        }

        override fun onItemInserted(index: Int, item: Contact) {
            refreshViews()
            editTextView.addChip(ContactChip(item))
        }
    }

    /**
     * Set in `onCreate` and used with `!!` in `addDefaultContacts`, so it must be set before the
     * view is created.
     */
    private var contactDelegate: ContactDelegate? = null

    private lateinit var editTextView: RecipientEditTextView

    /**
     * The Done action view. It is null until `onCreateOptionsMenu` runs, and `updateDoneEnabled`
     * and `onPrepareOptionsMenu` assume that has already happened.
     */
    private var doneAction: View? = null

    private lateinit var emptyRecyclerLayout: EmptyRecyclerLayout

    private lateinit var recentAdapter: StartChatAdapter

    private lateinit var searchAdapter: SearchResultsAdapter

    private lateinit var emptyRecent: View

    private lateinit var emptySearch: SearchItemStateView

    private lateinit var toText: TextView

    private lateinit var createXmppChat: View

    /**
     * Null when the intent carries no "uri" extra or no conversation is found for it. The `is*`
     * predicates below read it to choose the screen's mode.
     */
    private var conversation: IMConversation? = null
    private lateinit var topicET: EditText

    /**
     * Passes this fragment as the listener, so presence and photo updates arrive in
     * `onContactPresenceChanged` and `onPhotoRetrieved`.
     */
    private val presenceWatcher = PresenceWatcher("StartChatFragment", true, this)


    override fun onQueryTextChanged(newText: CharSequence?) {
        onSearchTextChanged(newText)
    }

    /**
     * Pushes a presence payload for the contact's URI to whichever adapter is attached at the
     * moment: the recent adapter or the search adapter, as swapped by `updateSearchMode`. A null
     * contact is ignored.
     */
    override fun onContactPresenceChanged(contact: Contact?) {
        if (contact == null) {
            return
        }

        // The cast requires the attached adapter to be a `ContactListAdapter`.
        AdapterPayloadDispatcher.notifyPresence(
            emptyRecyclerLayout.recyclerView,
            emptyRecyclerLayout.recyclerView.adapter as ContactListAdapter?,
            contact.uri
        )
    }

    /**
     * Re-appends the chip of the selected contact whose key matches `identity`, then sends the
     * photo path to the visible list.
     */
    override fun onPhotoRetrieved(identity: String, bitmapPath: String) {
        selectChipForIdentity(identity)

        AdapterPayloadDispatcher.notifyPhoto(
            emptyRecyclerLayout.recyclerView,
            emptyRecyclerLayout.recyclerView.adapter as ContactListAdapter?,
            identity,
            bitmapPath
        )
    }

    /**
     * These four overrides configure the base search: local-only, native search on, server search
     * off and result caching off.
     */
    override fun isLocalOnly(): Boolean {
        return true
    }

    override fun isNativeSearchEnabled(): Boolean {
        return true
    }

    override fun isServerSearchEnabled(): Boolean {
        return false
    }

    /**
     * Only chips that carry a `ContactChip` are handled; other chip data is ignored. Removing the
     * contact fires `listObserver.onItemRemoved`, which refreshes the views.
     */
    override fun onChipRemoved(chip: ChipItem) {
        when (val data = chip.data) {
            is ContactChip -> {
                val contact: Contact = data.contact
                selectedContacts.remove(contact)
            }
        }
    }

    override fun isCacheEnabled(): Boolean {
        return false
    }

    override fun onSearchReset(query: String) {
        updateSearchMode(query)
    }

    /**
     * Creates chips for contacts that are already selected. This is needed because contacts added
     * in `onViewCreated` are added before `onStart` registers `listObserver`. With the retained
     * instance, it also restores the chips on a newly created view.
     */
    private fun addChipsForSelected() {
        for (i in 0 until selectedContacts.size()) {
            val contact: Contact = selectedContacts.get(i)
            editTextView.addChip(ContactChip(contact))
        }
    }

    /**
     * For a non-room group conversation, the field shows the existing title and is locked.
     * Otherwise it stays editable and only gets a hint, which depends on whether spaces are
     * enabled.
     */
    private fun updateTopicField() {
        if (isGroupConversation()) {
            topicET.setText(conversation?.title)
            topicET.isEnabled = false
            topicET.isFocusable = false
        } else if (ChatUtils.isSpacesEnabled()) {
            topicET.setHint(R.string.create_mew_space_lint)
        } else {
            topicET.setHint(JcfServiceManager.getInstance().getImServiceManager().imServiceDelegate.getDefaultTopicText())
        }
    }

    /**
     * Each URI is trimmed of characters up to and including space and looked up or created through
     * the delegate. `addIfAbsent` skips duplicates. Clearing the set afterwards means the defaults
     * are applied only once.
     */
    private fun addDefaultContacts() {
        if (defaultContactUris.size == 0)
            return
        for (contactUri in defaultContactUris) {
            if (!TextUtils.isEmpty(contactUri)) {
                contactDelegate!!.findOrCreateContactByIdentity(contactUri.trim { it <= ' ' })?.let {
                    selectedContacts.addIfAbsent(it)
                }
            }
        }
        defaultContactUris.clear()
    }

    /**
     * A shared room preselects the conversation's own contact, and the intent defaults are
     * skipped. `isSharedRoom` has already checked that `conversation` is non-null before the `!!`.
     */
    private fun addInitialContact() {
        if (isSharedRoom()) {
            val contact = ChatUtils.getIMConversationContact(conversation!!)
            if (contact != null) {
                selectedContacts.addIfAbsent(contact)
            }
        } else {
            addDefaultContacts()
        }
    }

    /**
     * Does nothing without a conversation. A non-room group, or any conversation when spaces are
     * enabled, excludes the URIs of its remote participants (empty ones skipped). Otherwise a
     * persistent room excludes its existing participants.
     */
    private fun collectExcludedUris() {
        if (conversation == null) {
            return
        }
        if (isGroupConversation() || ChatUtils.isSpacesEnabled()) {
            val participants = conversation!!.remoteParticipants
            for (i in 0 until participants.size().toInt()) {
                val uri = participants.get(i).uri
                if (!TextUtils.isEmpty(uri)) {
                    excludedUris.add(uri)
                }
            }
        } else if (isPersistentGroup()) {
            getExistingParticipants().forEach { participant ->
                excludedUris.add(participant.uri)
            }
        }
    }

    /**
     * Returns an empty list when there is no conversation. Admins and moderators are always added
     * first. A members-only room then adds its members. Any other room adds every live participant
     * whose URI is not already listed, so admins [a], moderators [b] and participants a, c give
     * [a, b, c].
     */
    private fun getExistingParticipants(): List<Contact> {
        val existingContacts = mutableListOf<Contact>()

        conversation?.let {
            val roomInfo = it.roomInfo
            // ordered by admin, moderators, members, other participants except previous three.
            existingContacts.run {
                addAll(roomInfo.adminUsers)
                addAll(roomInfo.moderators)
            }
            if (roomInfo.accessType == ChatRoomAccessType.MembersOnlyRoom) {
                existingContacts.addAll(roomInfo.members)
            } else {
                val inst = it.conversationInstance
                if (inst != null) {
                    val allParticipants = inst.allParticipants
                    for (i in 0 until allParticipants.size().toInt()) {
                        val contact = allParticipants.get(i).contact
                        if (contact != null && !ChatUtils.containsContactUri(
                                contact.uri,
                                existingContacts
                            )
                        ) {
                            existingContacts.add(contact)
                        }
                    }
                }
            }
        }
        return existingContacts
    }

    /**
     * `invalidateMenu` leads to `onPrepareOptionsMenu`, which refreshes the Done button's enabled
     * state.
     */
    private fun refreshViews() {
        updateSubtitle()
        invalidateMenu()
        updateTopicVisibility()
    }

    /**
     * Skipped when there is no action bar. The subtitle shows the current selection count.
     */
    private fun updateSubtitle() {
        getSupportActionBarOrNull()?.subtitle =
            getString(R.string.general_selected, selectedContacts.size())
    }

    /**
     * A persistent room never shows the topic field. Otherwise the field appears for a non-room
     * group or when two or more contacts are selected. For example, a new chat with one contact
     * hides it, and selecting a second contact shows it.
     */
    private fun updateTopicVisibility() {
        if (isPersistentGroup()) {
            topicET.visibility = View.GONE
        } else {
            topicET.visibility =
                if (isGroupConversation() || isMultipleSelected()) View.VISIBLE else View.GONE
        }
    }

    private fun isGroupConversation(): Boolean = conversation != null &&
            conversation!!.isNonRoomConversation

    private fun isSharedRoom(): Boolean = conversation != null &&
            conversation!!.isSharedChatRoom

    private fun isPersistentGroup(): Boolean = conversation != null &&
            conversation!!.isRoomConversation

    private fun isMultipleSelected(): Boolean = selectedContacts.size() > 1

    // Asks about each banned user among the added contacts before adding them to the room.
    @SuppressLint("ImplicitSamInstance")
    private fun addParticipantsRecursive(
        index: Int,
        addedContacts: MutableList<Contact>,
        bannedUsers: List<Contact>
    ) {
        // Banned users who are not in the selection are skipped without a dialog. Once the index
        // passes the end of the list (or the list is empty), the remaining contacts are sent to
        // the room and the activity finishes. For example, with banned [x, y] and selected [x, z],
        // x triggers a dialog; choosing "Not now" leaves [z], y is skipped, and [z] is added.
        if (bannedUsers.isNotEmpty() && index < bannedUsers.size) {
            if (ChatUtils.containsContactUri(bannedUsers[index].uri, addedContacts)) {
                val dialog = DialogUtils.createTwoButtonDialog(
                    requireContext(),
                    getString(R.string.pchat_add_participants_title),
                    getString(R.string.pchat_add_ban_user_dialog_msg, bannedUsers[index].uri),
                    getString(R.string.add),
                    getString(R.string.general_not_now),
                    { dialogInterface: DialogInterface?, which: Int ->
                        onBanConfirmed(
                            this,
                            index,
                            addedContacts,
                            bannedUsers,
                            dialogInterface,
                            which
                        )
                    },
                    { dialogInterface: DialogInterface?, which: Int ->
                        onBanCancelled(
                            addedContacts,
                            bannedUsers,
                            index,
                            this,
                            dialogInterface,
                            which
                        )
                    }
                )
                // The dialog cannot be dismissed without choosing a button, so the chain always
                // goes on through `onBanConfirmed` or `onBanCancelled`.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            } else {
                addParticipantsRecursive(index + 1, addedContacts, bannedUsers)
            }
        } else {
            conversation?.let {
                ChatUtils.updateContactLists(it.uri, addedContacts)
            }
            activity?.finish()
        }
    }

    /**
     * A null or empty query shows the recent list and its empty view; any other text shows the
     * search adapter and the search state view. `onViewCreated` calls this with null to start in
     * recent mode.
     */
    private fun updateSearchMode(mediaType: String?) {
        val isEmptyQuery = mediaType.isNullOrEmpty()
        emptyRecent.visibility = if (isEmptyQuery) View.VISIBLE else View.GONE
        emptySearch.visibility = if (isEmptyQuery) View.GONE else View.VISIBLE
        val adapter = if (isEmptyQuery) recentAdapter else searchAdapter
        emptyRecyclerLayout.setAdapter(adapter)
    }

    /**
     * The loop does not stop at the first match, so if several selected contacts share the key,
     * the last one gets the chip.
     */
    private fun selectChipForIdentity(identity: String?) {
        var chipContact: Contact? = null
        for (i in 0 until selectedContacts.size()) {
            if (TextUtils.equals(
                    ContactUtils.getContactKey(selectedContacts.get(i)),
                    identity
                )
            ) {
                chipContact = selectedContacts.get(i)
            }
        }

        chipContact?.run {
            editTextView.appendChip(ContactChip(this))
        }
    }

    /**
     * Only a persistent room changes the label; in every other mode the layout's text stays.
     */
    private fun updateToText() {
        if (isPersistentGroup()) {
            toText.setText(R.string.pchat_add_participants_add_text)
        }
    }

    companion object {
        /**
         * Does nothing while the activity is unavailable. With spaces enabled: a room conversation
         * receives the selection, two or more contacts start a space named from the topic field,
         * and one contact starts a direct chat; the activity then finishes. Without spaces: a
         * persistent room goes through the banned-user chain, which finishes the activity itself;
         * other cases pass an auto-finish flag to the group chat call instead of finishing here.
         */
        private fun onDoneClicked(fragment: StartChatFragment, view: View): Unit =
            with(fragment) {
                if (!ChatUtils.isActivityUnavailable(activity)) {
                    if (ChatUtils.isSpacesEnabled()) {
                        val conversation = conversation
                        if (conversation?.isRoomConversation == true) {
                            Logger.log(
                                IM,
                                this,
                                "click done",
                                "add participant in a space"
                            )
                            ChatUtils.updateContactLists(
                                conversation.uri,
                                selectedContacts.items
                            )
                        } else if (selectedContacts.size() > 1) {
                            Logger.log(
                                IM,
                                this,
                                "click done",
                                "start a space"
                            )
                            ChatUtils.startGroupChatWithRoom(
                                activity,
                                topicET.text.toString(),
                                selectedContacts.items,
                                null
                            )
                        } else {
                            Logger.log(
                                IM,
                                this,
                                "click done",
                                "start a p2p chat"
                            )
                            // `get(0)` needs at least one selected contact. Done is enabled only
                            // while the selection is non-empty.
                            ChatUtils.startChat(activity, selectedContacts.get(0))
                        }
                        activity?.finish()
                    } else if (isPersistentGroup()) {
                        Logger.log(
                            IM,
                            this,
                            "click done",
                            "add participants for persistent group chat."
                        )
                        addParticipantsRecursive(
                            0,
                            selectedContacts.items,
                            conversation?.roomInfo?.bannedUsers ?: listOf()
                        )
                    } else {
                        val args = Bundle()
                        args.putBoolean("group_chat_auto_finish", true)
                        if (isGroupConversation()) {
                            Logger.log(
                                IM,
                                this,
                                "click done",
                                "addParticipants"
                            )
                            // Adds the selection to the existing non-room group, which is
                            // identified by its URI.
                            ChatUtils.startGroupChat(
                                activity,
                                conversation!!.uri, selectedContacts.items, args
                            )
                        } else {
                            Logger.log(
                                IM,
                                this,
                                "click done",
                                "start group chat"
                            )
                            // A new group chat takes its room name from whatever is typed in the
                            // topic field, which may be empty.
                            args.putString(
                                "group_chat_room_name",
                                topicET.text.toString()
                            )
                            ChatUtils.startChatWithContacts(activity, selectedContacts.items, args)
                        }
                    }
                }
                // The function is declared with an expression body, so the `with` block must end
                // in `Unit`.
                Unit
            }

        /**
         * Called from `onPrepareOptionsMenu`, so every `refreshViews` re-evaluates it.
         */
        private fun updateDoneEnabled(fragment: StartChatFragment): Unit = with(fragment) {
            doneAction!!.isEnabled = !selectedContacts.isEmpty()
        }

        private fun onXmppTabClicked(fragment: StartChatFragment, view: View): Unit =
            with(fragment) {
                Logger.log(IM, this, "onClick", "click start xmpp tab")
                ChatUtils.startXmppChat(activity)
            }

        /**
         * "Add" keeps the banned user in the selection and moves on to the next banned entry.
         */
        private fun onBanConfirmed(
            fragment: StartChatFragment,
            index: Int,
            addedContacts: MutableList<Contact>,
            bannedUsers: List<Contact>,
            dialog: DialogInterface?,
            which: Int
        ): Unit = with(fragment) {
            addParticipantsRecursive(index + 1, addedContacts, bannedUsers)
        }

        /**
         * "Not now" removes the first selected contact whose URI equals the banned user's, then
         * moves on. `newAddedContacts` is the same list object, not a copy, so the removal changes
         * the caller's list.
         */
        private fun onBanCancelled(
            addedContacts: MutableList<Contact>,
            bannedUsers: List<Contact>,
            index: Int,
            fragment: StartChatFragment,
            dialog: DialogInterface?,
            which: Int
        ): Unit = with(fragment) {
            val newAddedContacts = addedContacts
            for (contact in newAddedContacts) {
                if (TextUtils.equals(bannedUsers[index].uri, contact.uri)) {
                    newAddedContacts.remove(contact)
                    // Leaving the loop right after `remove` stops the iteration from advancing
                    // past a structural change to the list it is iterating.
                    break
                }
            }
            addParticipantsRecursive(index + 1, newAddedContacts, bannedUsers)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so `onCreate` is not run again and the
        // selection, conversation and adapters are kept while the views are rebuilt.
        retainInstance = true
        activity!!.apply {
            intent.getStringArrayListExtra("DefaultContacts")?.let {
                defaultContactUris.addAll(it)
            }

            contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactDelegate()

            val uriString: String? = intent.getStringExtra("uri")
            // A missing or empty "uri" extra leaves `conversation` null, which means new-chat
            // mode.
            if (uriString?.isNotEmpty() == true) {
                conversation = JcfServiceManager.getInstance().getImServiceManager()
                    .findConversation(uriString)
            }

            // Both adapters share the same exclusion set and selection list as this fragment.
            recentAdapter =
                StartChatAdapter(
                    excludedUris,
                    selectedContacts
                )
            searchAdapter =
                SearchResultsAdapter(excludedUris, selectedContacts)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.done, menu)
        // The Done button is a custom action view, so the click listener is attached to the view
        // rather than handled as a menu item selection.
        doneAction = menu.findItem(R.id.menu_done).actionView
        doneAction!!.setOnClickListener { view: View -> onDoneClicked(this, view) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_start_chat, container, false)
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IpChangedEvent) {
        // Hides the options menu, and with it Done, whenever the network is unavailable after an
        // IP change.
        setMenuVisibility(NetworkUtils.isNetworkConnectionAvailable())
    }

    @SuppressLint("ImplicitSamInstance")
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Deferred by posting to the action view rather than applied directly while the menu is
        // being prepared.
        doneAction!!.post { updateDoneEnabled(this) }
    }

    override fun onStart() {
        super.onStart()
        // Changes made while stopped reached no observer, so this method re-notifies both adapters
        // and calls `refreshViews` after registering.
        selectedContacts.registerObserver(listObserver)
        recentAdapter.registerSelectionObserver()
        searchAdapter.registerSelectionObserver()
        recentAdapter.notifyDataSetChanged()
        searchAdapter.notifyDataSetChanged()
        presenceWatcher.scheduleWatchRefresh()

        refreshViews()

        setMenuVisibility(NetworkUtils.isNetworkConnectionAvailable())
        // Paired with the unregister in `onStop`, so `onEvent` is delivered only between start and
        // stop.
        EventBus.getDefault().register(this)
    }

    /**
     * Undoes each registration from `onStart` before calling `super`.
     */
    override fun onStop() {
        selectedContacts.unregisterObserver(listObserver)
        recentAdapter.unregisterSelectionObserver()
        searchAdapter.unregisterSelectionObserver()
        presenceWatcher.stopWatchAll()
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        editTextView = ViewCompat.requireViewById<RecipientEditTextView>(view, R.id.chip_edit_text)
            .also {
                it.setOnQueryTextListener(this)
                it.setOnChipChangeListener(this)
            }
        emptyRecyclerLayout = ViewCompat.requireViewById<EmptyRecyclerLayout>(view, R.id.recycler_view)
            .also {
                it.recyclerView.layoutManager = LinearLayoutManager(context)
                it.recyclerView.attachScrollListener()
            }
        presenceWatcher.setRecyclerView(emptyRecyclerLayout.recyclerView)
        emptyRecent = ViewCompat.requireViewById<View>(view, R.id.empty_recent)
        emptySearch = ViewCompat.requireViewById<SearchItemStateView>(view, R.id.empty_search)
        toText = ViewCompat.requireViewById<TextView>(view, R.id.to_text)
        createXmppChat =
            ViewCompat.requireViewById<View>(view, R.id.create_xmpp_chat).also {
                it.setOnClickListener { v: View -> onXmppTabClicked(this, v) }
            }
        // The XMPP entry point appears only for a new chat with federation enabled.
        if (ChatUtils.isFederationEnabled() && conversation == null) {
            Logger.log(
                IM,
                this,
                "onViewCreated",
                "isXmppFederationEnabled: ${ChatUtils.isFederationEnabled()}"
            )
            createXmppChat.visibility = View.VISIBLE
        } else {
            createXmppChat.visibility = View.GONE
        }

        updateToText()

        // The topic field must be bound before `updateTopicField` and before anything reaches
        // `refreshViews`, because `updateTopicVisibility` writes to it.
        topicET = ViewCompat.requireViewById<EditText>(view, R.id.group_chat_topic)
        updateTopicField()

        updateSearchMode(null)

        // The selection is seeded before `addChipsForSelected`; since `listObserver` is not yet
        // registered, those chips are created only by that later call.
        addInitialContact()

        // Runs after the adapters already hold `excludedUris`, so filling the set here is enough
        // for them to hide existing participants.
        collectExcludedUris()

        addChipsForSelected()
    }

    /**
     * The watch is refreshed after new results are bound so that the new rows get presence
     * updates.
     */
    override fun onResultsLoaded(result: Pair<List<Contact>, List<Contact>>) {
        searchAdapter.setSearchResults(result)
        presenceWatcher.scheduleWatchRefresh()
    }

    override fun onSearchStarted(query: String) {
        emptySearch.setState(SearchItemStateView.State.SEARCHING)
        searchAdapter.setSearchQuery(query)
    }

    /**
     * `hasMore` selects the NEED_NEW_SESSION state; otherwise the state is EMPTY. The footer gets
     * both flags.
     */
    override fun onSearchFinished(hasMore: Boolean, noResults: Boolean) {
        emptySearch.setState(
            if (hasMore) SearchItemStateView.State.NEED_NEW_SESSION
            else SearchItemStateView.State.EMPTY
        )
        searchAdapter.updateFooter(hasMore, noResults)
    }
}
