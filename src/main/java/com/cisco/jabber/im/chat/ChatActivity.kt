/*
 * Hosts a single chat screen: it takes the target conversation URI from the launching intent or
 * saved state and passes it to a ChatCreator. When a bundle comes back through handleEvent, it
 * swaps an HtmlMessagesFragment into the content frame. A custom action-bar header shows the
 * conversation title, presence, lock and block state, and is rebound whenever the IM service, the
 * contact photo manager or the presence watch list reports a change. Listeners are registered in
 * onMAMCreate and removed in onMAMDestroy, while presence watching runs only between onStart and
 * onStop. Header lookups go through the service's real URI for chatUri rather than chatUri itself.
 */
package com.cisco.jabber.im.chat

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.compat.AccessibilityUtils
import app.compat.ViewUtils
import app.conversation.ConversationInfo
import app.presence2.ContactPresenceListener
import app.presence2.PresenceWatchList
import com.cisco.im.intune.R
import com.cisco.jabber.app.BaseJabberActivity
import com.cisco.jabber.app.Navigator
import com.cisco.jabber.im.htmlchat.HtmlMessagesFragment
import com.cisco.jabber.im.teams.TeamsParticipantTextView
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.presence.PresenceLocationView
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.ChatEventListener
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.service.im.StringHolder
import com.cisco.jabber.service.im.data.IChatMsg
import com.cisco.jabber.utils.ChatDateFormatter
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ChatSettings
import com.cisco.jabber.utils.ContactUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener
import org.greenrobot.eventbus.Subscribe as EventHandler
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseJabberActivity(), BundleEventListener, ContactPresenceListener {
    /**
     * URI the screen was opened for; header lookups map it to the service's real URI first, and it
     * is written to saved state so a recreated activity can rebind the header.
     */
    private var chatUri: String? = null
    private val imServiceDelegate = JcfServiceManager.getInstance().getImServiceManager().imServiceDelegate
    private val contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager()
    /**
     * Created with this activity as both arguments; its register and unregister calls are paired
     * with the activity's create and destroy.
     */
    private var chatPresenter = ChatCreator(this, this)
    /**
     * Set from the KEY_FROM_NOTIFICATION extra on create and on each new intent; read only by the
     * teams-mode check in startChat.
     */
    private var fromNotification = false
    /**
     * Stays -1 until showChatFragment resolves it; passed to Navigator when navigating up.
     */
    private var chatType = -1

    private var header: ContactHeader? = null
    /**
     * Main-looper handler whose pending callbacks are dropped each time a bundle event arrives.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private fun getChatUriFromIntent(): String {
        return intent?.getStringExtra("TO_CHAT_URI") ?: ""
    }

    /**
     * A null uri only logs an error. In teams mode, a launch from a notification whose uri matches
     * no listed conversation closes the screen instead of creating a chat. Otherwise the uri, even
     * an empty one, goes to the presenter.
     */
    fun startChat(uri: String?, bundle: Bundle?) {
        if (uri == null) {
            Logger.error(Logger.LoggerModule.IM, this, "startChat", "uri is null")
            return
        }

        if (ChatSettings.isTeamsMode() && fromNotification && ConversationListManager.getInstance().findConversationByUri(uri) == null) {
            Logger.error(Logger.LoggerModule.IM, this, "startChat", "In teams mode, there is no space with this uri: $uri")
            finish()
        } else {
            chatPresenter.createChat(uri, bundle)
        }
    }

    private fun showChatFragment(bundle: Bundle?) {
        // A bundle without the TO_CHAT_URI key closes the activity rather than showing a chat with
        // no target.
        if (bundle == null || !bundle.containsKey("TO_CHAT_URI")) {
            finish()
            return
        }
        if (!isFinishing) {
            chatUri = bundle.getString("TO_CHAT_URI")
            // chatUri must be set before resolving the type and binding the header, because both
            // read it, the header through the real URI.
            chatType = resolveChatType(chatUri)
            bindHeader()
            var fragment: Fragment = HtmlMessagesFragment()
            fragment.setArguments(bundle)
            // commitAllowingStateLoss lets the swap go through even if the event arrives after
            // state has been saved; a repeated event replaces the current fragment rather than
            // stacking a new one.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss()
        }
    }

    override fun handleEvent(uri: String, bundle: Bundle) {
        if (!isFinishing) {
            // Clears anything still queued on mainHandler so it cannot run after the new fragment
            // is shown.
            mainHandler.removeCallbacksAndMessages(null)
            showChatFragment(bundle)
        }
    }

    private fun unregisterListeners() {
        chatPresenter.unregister()
        contactDelegate.removePhotoListener(conversationListener)
        imServiceDelegate.removeConversationListener(imListener)
    }

    /**
     * Recomputed on every read, so it follows whatever chatUri currently holds.
     */
    private val getConversationRealUri: String
        get() = imServiceDelegate.getConversationRealUri(chatUri)

    /**
     * Builds a spoken summary of the newest message for accessibility: a "from" prefix for
     * messages the user did not send, then "sender, time: text". It returns silently when Jabber
     * is inactive, the conversation or its last message is missing, or the activity has no window.
     */
    private fun announceMessage(conversationUri: String) {
        if (!JabberUtils.isJabberActive()) {
            return
        }
        val imConversationCompat =
            JcfServiceManager.getInstance().getImServiceManager().getConversation(conversationUri) ?: return
        val localChatMessage = imConversationCompat.getLastMessage() ?: return
        val window = window ?: return
        val content = window.decorView
        if (localChatMessage.getType() != IChatMsg.MessageTypes.SELF_INSTANT_MESSAGE) {
            AccessibilityUtils.announce(content, R.string.from)
        }
        // The last message time is divided by 1000 before formatting, so a stored 1,500,000
        // becomes 1,500.
        AccessibilityUtils.announce(
            content,
            StringBuilder().append(localChatMessage.senderName).append(", ")
                .append(
                    ChatDateFormatter.formatDateAndTime(
                        content.context,
                        imConversationCompat.getLastMessageTime() / 1000
                    )
                ).append(": ")
                .append(localChatMessage.getDisplayText(content.context))
        )
    }

    // Chat type handed to the navigator when navigating up
    private fun resolveChatType(uri: String?): Int {
        // A missing conversation gives -1. In teams mode any found conversation gives 3; otherwise
        // a room gives 11 and any other conversation 9. A null uri is looked up as an empty
        // string.
        val conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(uri ?: "") ?: return -1
        if (ChatSettings.isTeamsMode()) {
            return 3
        }
        return if (conversation.isRoomConversation()) 11 else 9
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setTitle(R.string.imp_chat_view)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar
        // Up navigation is enabled here and again in setupActionBar; only setupActionBar installs
        // the custom header view.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        var bundle = intent.extras
        if (bundle != null) {
            fromNotification =
                bundle.getBoolean("KEY_FROM_NOTIFICATION", false)
        }
        // The header must exist before startChat or bindHeader runs, because bindHeader does
        // nothing while header is null.
        setupActionBar()
        registerListeners()
        // Only a fresh launch starts a chat. On recreation no fragment transaction is made: only
        // chatUri and the header are restored, and chatType stays -1.
        if (savedInstanceState == null) {
            chatUri = getChatUriFromIntent()
            startChat(chatUri, intent.extras)
        } else {
            chatUri = savedInstanceState.getString("TO_CHAT_URI")
            bindHeader()
        }
    }

    /**
     * Watches the presence of the contact in a shared chat room; its updates arrive through
     * onContactPresenceChanged.
     */
    private val contactTracker = PresenceWatchList("ChatActivity", this)

    override fun onStart() {
        super.onStart()
        // Only a conversation reporting isSharedChatRoom has its contact watched; any other
        // conversation adds no watch.
        JcfServiceManager.getInstance().getImServiceManager().getConversation(getConversationRealUri)?.let {
            if (it.isSharedChatRoom()) contactTracker.startWatching(it.getContact())
        }
    }

    override fun onStop() {
        super.onStop()
        // Watches are dropped whenever the screen stops and re-added in onStart, so presence
        // updates arrive only while the activity is started.
        contactTracker.clearWatches()
    }

    override fun onMAMDestroy() {
        super.onMAMDestroy()
        // Removes the presenter, photo and conversation listeners added in registerListeners.
        unregisterListeners()
    }

    override fun onMAMNewIntent(intent: Intent) {
        super.onMAMNewIntent(intent)
        // The new intent replaces the old one so getChatUriFromIntent and later reads see it;
        // fromNotification keeps its previous value if the new intent has no extras.
        setIntent(intent)
        chatUri = getChatUriFromIntent()
        var bundle = getIntent().extras
        if (bundle != null) {
            fromNotification =
                bundle.getBoolean("KEY_FROM_NOTIFICATION", false)
        }
        startChat(chatUri, intent.extras)
    }

    override fun onMAMSaveInstanceState(outState: Bundle) {
        super.onMAMSaveInstanceState(outState)
        outState.putString("TO_CHAT_URI", chatUri)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Uses the chatType resolved by the last showChatFragment, or -1 if none has run.
        Navigator.showHomeWithMenu(this, chatType)
        return true
    }

    @EventHandler(threadMode = ThreadMode.MAIN)
    fun onEvent(removed: StringHolder) {
        // Closes the screen when the posted value equals this conversation's real URI;
        // TextUtils.equals also counts two nulls as equal.
        if (TextUtils.equals(
                removed.value,
                getConversationRealUri
            )
        ) {
            finish()
        }
    }

    /**
     * This event indicates that the contact presence has changed.
     */
    override fun onContactPresenceChanged(contact: Contact) {
        val conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(getConversationRealUri)

        // only refresh the header for a 1-on-1 conversation with this contact
        if (conversation != null && conversation.isSharedChatRoom()) {
            val participant = conversation.getContact()
            if (participant != null && TextUtils.equals(contact.uri, participant.uri)) {
                bindHeader()
            }
        }
    }

    /**
     * Of these callbacks, only onMessageReceived checks the conversation URI before rebinding.
     * onConversationOpened rebinds for any conversation, and onError announces the last message of
     * the reported conversation before rebinding.
     */
    private val imListener: ChatEventListener = object : ChatEventListener {
        override fun onRefresh() {
            //do nothing
        }

        override fun onMessageReceived(conversationUri: String) { // on participants updated
            Logger.info(
                Logger.LoggerModule.IM,
                this@ChatActivity,
                "onParticipantsChanged",
                null
            )
            val uri = getConversationRealUri
            if (TextUtils.equals(uri, conversationUri)) {
                bindHeader()
            }
        }

        override fun onConversationOpened(conversationUri: String) { // on encryption is changed
            Logger.info(Logger.LoggerModule.IM, this@ChatActivity, "onEncryptionChanged", null)
            bindHeader()
        }

        override fun onError(conversationUri: String) { // on last message changed
            Logger.info(
                Logger.LoggerModule.IM,
                this@ChatActivity,
                "onLastMsgChanged",
                null
            )
            announceMessage(conversationUri)
            bindHeader()
        }

        override fun onUserUpdated(conversationId: String, unSendMsg: String) {}
    }
    /**
     * Any photo change, for any contact, rebinds the header.
     */
    private val conversationListener = ContactPhotoListener { _, _ ->
        bindHeader()
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setCustomView(R.layout.item_sessionlist_getview)
        actionBar.setDisplayShowCustomEnabled(true)
        val customView = actionBar.customView
        // The header is created once, from the custom view just installed, and reused for every
        // later bind.
        header = ContactHeader(customView)
    }


    private fun bindHeader() {
        val uri = getConversationRealUri
        // An empty real URI skips binding and leaves the header as it was.
        if (!TextUtils.isEmpty(uri)) {
            header?.bind(uri)
        }
    }

    private fun registerListeners() {
        chatPresenter.register()
        contactDelegate.addPhotoListener(conversationListener)
        imServiceDelegate.addConversationListener(imListener)
    }

    /**
     * Holds the child views of the action-bar custom view and fills them from a conversation
     * looked up by URI; an unknown URI leaves every view untouched.
     */
    class ContactHeader(
        view: View
    ) {
        private val contactName: TeamsParticipantTextView = ViewUtils.requireViewById(view, R.id.selected_chatsession_chat_contact_name)
        private val presenceIcon: ImageView = ViewUtils.requireViewById(view, R.id.presence_iv)
        private val statusView: PresenceLocationView = ViewUtils.requireViewById(view, R.id.selected_chatsession_chat_contact_status)
        private val blockIcon: ImageView = ViewUtils.requireViewById(view, R.id.selected_chatsession_contact_block_icon)
        private val lockIcon: ImageView = ViewUtils.requireViewById(view, R.id.selected_chatsession_contact_lock_icon)
        fun bind(conversationUrl: String) {
            val conversation =
                JcfServiceManager.getInstance().getImServiceManager().getConversation(conversationUrl) ?: return
            // The presence icon and status start hidden on every bind, so only the branch below
            // that applies can show them again.
            presenceIcon.visibility = View.GONE
            statusView.visibility = View.GONE
            statusView.setShowOutOfOffice(true)
            when (conversation.getType()) {
                IMConversationType.P2P_CHAT -> {
                    contactName.text = conversation.getTitle()
                    updateLockIcon(lockIcon, conversation)
                    val contact = conversation.getContact()
                    updateBlockIcon(blockIcon, contact)
                    if (contact != null) {
                        // Teams mode shows the participant name with external-domain details and
                        // the status line, but never the presence icon. Outside teams mode both
                        // need presence enabled, and the icon is also skipped for hidden contacts.
                        // With a null contact only the title is shown.
                        if (ChatSettings.isTeamsMode()) {
                            contactName.setParticipant(
                                ChatUtils.getDisplayName(contact),
                                contact.externalDomain,
                                JabberUtils.isExternalContactMismatch(contact)
                            )
                            statusView.visibility = View.VISIBLE
                            statusView.updateFromContact(contact)
                        } else if (ContactUtils.isPresenceEnabled()) {
                            if (!ContactUtils.isHiddenContact(contact)) {
                                presenceIcon.visibility = View.VISIBLE
                                presenceIcon.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        presenceIcon.context,
                                        ContactUtils.getPresenceIconRes(contact)
                                    )
                                )
                            }
                            statusView.visibility = View.VISIBLE
                            statusView.updateFromContact(contact)
                        }
                    }
                }
                else -> {
                    // Non-P2P conversations show the room access text, except group chats, which
                    // show a member count one higher than the number of remote participants: 4
                    // remote participants give the plural string for 5.
                    var text: String? = conversation.getRoomAccessTypeText()
                    if (conversation.getType() == IMConversationType.GROUP_CHAT) {
                        val num: Long = (conversation.getRemoteParticipants().size() + 1)
                        val quantityStr = statusView.resources.getQuantityString(
                            R.plurals.imp_chat_active_members,
                            num.toInt(),
                            num.toInt()
                        )
                        text = quantityStr
                    }
                    contactName.text = conversation.getTitle()
                    updateLockIcon(lockIcon, conversation)
                    // In teams mode, or with presence disabled, the status line stays hidden from
                    // the reset above.
                    if (!ChatSettings.isTeamsMode() && ContactUtils.isPresenceEnabled()) {
                        statusView.visibility = View.VISIBLE
                        statusView.setPlainText(text)
                    }
                }
            }
        }

        private fun updateLockIcon(lockIcon: ImageView, conversation: ConversationInfo) {
            // The lock shows only outside teams mode, for an IMConversation that ChatUtils reports
            // as end-to-end encrypted; every other case hides it.
            if (ChatSettings.isTeamsMode()) {
                lockIcon.visibility = View.GONE
                return
            }
            if (conversation is IMConversation) {
                if (ChatUtils.isEndToEndEncrypted(conversation)) {
                    lockIcon.visibility = View.VISIBLE
                } else {
                    lockIcon.visibility = View.GONE
                }
            } else {
                lockIcon.visibility = View.GONE
            }
        }

        private fun updateBlockIcon(blockIcon: ImageView, contact: Contact?) {
            // A null contact hides the icon; otherwise the icon mirrors the presence delegate's
            // blocked state.
            if (contact == null) {
                blockIcon.visibility = View.GONE
                return
            }
            if (JcfServiceManager.getInstance().getPresenceService().getPresenceDelegate()
                    .isBlocked(contact)
            ) {
                blockIcon.visibility = View.VISIBLE
            } else {
                blockIcon.visibility = View.GONE
            }
        }
    }

    companion object
}
