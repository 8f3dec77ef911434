/*
 * Opens a chat for a URI and hands the result to the BundleEventListener. createChat either passes
 * an already active conversation straight on, or asks the conversation service to create one and
 * waits for a service callback to report it. While it waits, pendingBundle holds the request, and
 * pendingUri sometimes holds a created conversation whose participants are still unknown.
 * onConversationChanged and onEvent match each reported conversation against the requested
 * TO_CHAT_URI. Every successful path ends in startChat, which clears both pending fields.
 * Callbacks only reach this object between register and unregister.
 */
package com.cisco.jabber.im.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.cisco.im.intune.R
import com.cisco.jabber.app.Navigator
import app.startup.DialogUtils
import app.im.observer.ConversationServiceAdapter
import conversation.ConversationParticipants
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.im.startchat.StartChatFailedDialogActivity
import com.cisco.jabber.jcf.impresenceservicesmodule.ContactUriType
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationAlreadyExistsCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationError
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationErrorCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversation
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationVector
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatCreator
constructor(
    private val activity: Activity,
    private val listener: BundleEventListener
) {
    private val conversationService = JcfServiceManager.getInstance().getImServiceManager().imServiceDelegate
    private val handler: Handler = Handler(Looper.getMainLooper())
    // Only the first conversation in a changed list is examined. A null or empty list is ignored,
    // and the removed conversations are never looked at.
    private val conversationsChangedListener: ConversationServiceAdapter = object : ConversationServiceAdapter() {
        override fun OnInstantMessageConversationsChanged(instantMessageConversations: InstantMessageConversationVector?, removedConversations: InstantMessageConversationVector) {
            if (instantMessageConversations != null && !instantMessageConversations.isEmpty()) {
                val instantMessageConversation = instantMessageConversations[0]
                onConversationChanged(instantMessageConversation)
            }
        }
    }
    // A conversation that already exists is handled exactly like a newly created one, but only
    // while contact matching is enabled.
    private val alreadyExistsListener: ConversationAlreadyExistsCallback = object : ConversationAlreadyExistsCallback() {
        override fun OnConversationAlreadyExists(instantMessageConversation: InstantMessageConversation) {
            if (!ChatUtils.isContactMatchingEnabled()) return
            onConversationChanged(instantMessageConversation)
        }
    }
    private val errorHandler: ConversationErrorCallback = ConversationErrorHandler()
    // Holds the URI of a created conversation that could not be matched yet because it had no
    // remote participants. onEvent retries the match once participants arrive.
    private var pendingUri: String? = null
    // Holds the request from createChat until startChat consumes it. Null means no request is
    // waiting, and every callback is then ignored.
    private var pendingBundle: Bundle? = null
    /**
     * Call when new conversation with given uri is created
     */
    private fun onConversationChanged(chatConversation: InstantMessageConversation) {
        val uriTo = pendingBundle?.getString("TO_CHAT_URI")
        val createdChatUri: String? = chatConversation.uri
        if (createdChatUri == null || uriTo == null) {
            Logger.log(Logger.LoggerModule.IM, ChatCreator::class.java, "OnInstantMessageConversationChange, cannot startChat", "Uri : %s", conversationService.currentUri)
            return
        }
        // An exact URI match starts the chat whether or not contact matching is enabled.
        if (createdChatUri == uriTo) {
            pendingBundle = withChatUri(createdChatUri, pendingBundle)
            startChat(createdChatUri)
            return
        }

        if (!ChatUtils.isContactMatchingEnabled()) {
            return
        }

        // With contact matching on, a conversation whose participants are not known yet is parked
        // in pendingUri rather than dropped.
        val remoteParticipants = chatConversation.remoteParticipants ?: run {
            pendingUri = createdChatUri
            return
        }

        if (remoteParticipants.isEmpty()) {
            pendingUri = createdChatUri
            return
        }

        // Only the first remote participant is compared. The request matches if its URI equals the
        // contact's uuid or email, or if matchesJidOrName accepts it. Otherwise the pending
        // request stays untouched for a later callback.
        val contact = remoteParticipants[0].contact
        if (contact != null) {
            if (uriTo == contact.uuid || uriTo == contact.emailAddress || ContactUtils.matchesJidOrName(uriTo, contact))
            {
                pendingBundle = withChatUri(createdChatUri, pendingBundle)
                startChat(createdChatUri)
            }
        }
    }

    // Returns true, and shows an error dialog, when the URI is the user's own or isXmppUri accepts
    // it. The dialog's listener navigates home and closes the activity only if it is a
    // ChatActivity.
    private fun rejectSelfChat(toChatUri: String): Boolean {
        if (ContactUtils.isSelfUri(toChatUri) || ContactUtils.isXmppUri(toChatUri)) {
            DialogUtils.showMessageWithListener(activity, null, activity.getString(R.string.imp_chat_with_self_error_message)) { dialog, i ->
                Navigator.showHomeWithMenu(activity, 5) //back home first
                if (activity is ChatActivity)
                    activity.finish()
            }
            return true
        }
        return false
    }

    private fun startChat(createdChatUri: String?) {
        // pendingBundle must be non-null here or the !! throws. Clearing both pending fields
        // afterwards makes later callbacks for other conversations do nothing.
        listener.handleEvent(createdChatUri!!, pendingBundle!!)
        pendingBundle = null
        pendingUri = null
    }

    /**
     * Populate bundle with info needed when invoking a new chat activity.
     */
    private fun withChatUri(createdChatUri: String?, bundle: Bundle?): Bundle? {
        var bundle = bundle
        if (bundle == null) {
            bundle = Bundle()
        } else {
            // Cloning keeps the caller's bundle from being changed by the put below.
            bundle = bundle.clone() as Bundle
        }
        // The returned bundle always carries TO_CHAT_URI equal to createdChatUri. For example, a
        // bundle holding "a" with createdChatUri "b" yields a copy holding "b", and the original
        // still holds "a".
        if (!bundle.containsKey("TO_CHAT_URI") || !TextUtils.equals(createdChatUri, bundle.getString("TO_CHAT_URI"))) {
            bundle.putString("TO_CHAT_URI", createdChatUri)
        }
        return bundle
    }

    /**
     * Joins persistent chat room with given uri.
     *
     * @param uri persistent chat room.
     */
    private fun joinPersistentChat(uri: String) {
        Logger.log(Logger.LoggerModule.PERSISTENT_CHAT, this, "joinPersistentChat", "join persistent chat room with uri: $uri")
        JcfServiceManager.getInstance().getImServiceManager().imServiceDelegate.joinPersistentChatRoom(null, uri, false, "")
    }


    @SuppressLint("ImplicitSamInstance")
    fun createChat(uri: String, bundle: Bundle?) {
        Logger.log(Logger.LoggerModule.IM, this, "createChat","create chat with uri:$uri")
        // An empty or self URI stops here, before any pending state is set.
        if (TextUtils.isEmpty(uri) || rejectSelfChat(uri)) {
            return
        }

        // The request is stored before the service is asked, because the service's callbacks need
        // it for matching.
        pendingBundle = withChatUri(uri, bundle)
        val instantMessageConversation = conversationService.getOrCreateActiveConversation(uri)

        // With no active conversation, one of four creation paths is chosen from the bundle's
        // flags, and the result arrives later through the callbacks.
        if (instantMessageConversation == null) {
            // Check to see if we should convert to contact from email
            if (ChatUtils.isContactMatchingEnabled()) {
                bundle?.let {
                    if (it.getBoolean("KEY_CONVERT_EMAIL_TO_CONTACT")) {
                        if (!ChatUtils.checkNotConnectedAndToast(activity)) {
                            val contact = JcfServiceManager.getInstance().getContactManager().getContactDelegate().findOrCreateContactByEmail(uri)
                            if (contact != null) {
                                conversationService.startChatWithContact(contact)
                            }
                        }
                        // The email-to-contact path returns even when offline or when no contact
                        // is found, so no other creation path runs. pendingBundle stays set.
                        return
                    }
                }
            }
            if (TextUtils.equals(bundle?.getString("CHAT_TYPE"), IMConversationType.PERSISTENT_GROUP_CHAT.toString())) {
                if (ChatUtils.isImpConnected()) {
                    joinPersistentChat(uri)
                } else {
                    // When isImpConnected is false, the join is posted once to the main looper
                    // after JOIN_DELAY milliseconds, without checking the connection again.
                    handler.postDelayed({ joinPersistentChat(uri) }, JOIN_DELAY)
                }
            } else if (ChatUtils.isFederationEnabled() && pendingBundle?.getBoolean("XMPP_FEDERATED") == true) {
                // The federated flag is read from the copy in pendingBundle, which carries the
                // same values as bundle.
                conversationService.startChatWithType(uri, ContactUriType.Jid)
            } else {
                conversationService.startChatByUuid(uri)
            }
        } else {
            // An existing conversation goes to the listener at once, with no callback awaited.
            startChat(uri)
        }
    }

    fun register() {
        conversationService.addConversationObserver(conversationsChangedListener)
        conversationService.registerAlreadyExistsCallback(alreadyExistsListener)
        conversationService.registerErrorCallback(errorHandler)
        EventBus.getDefault().register(this)
    }

    fun unregister() {
        conversationService.removeConversationObserver(conversationsChangedListener)
        conversationService.unregisterAlreadyExistsCallback(alreadyExistsListener)
        conversationService.unregisterErrorCallback(errorHandler)
        EventBus.getDefault().unregister(this)
    }

    // Retries a match that onConversationChanged parked. It acts only when a request and
    // pendingUri are both set, the conversation is a shared chat room, contact matching is on and
    // the event is for pendingUri.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ConversationParticipants) {
        val createdChatUri = event.conversationUri
        val conv = conversationService.getOrCreateActiveConversation(createdChatUri)
        val isGroupChat = conv?.isSharedChatRoom ?: false
        val doNotAutoStartChat = pendingBundle == null || pendingUri == null || !isGroupChat || !ChatUtils.isContactMatchingEnabled()
        if (doNotAutoStartChat || createdChatUri != pendingUri) {
            return
        }
        // Start the pending group chat once it has participants
        if (pendingBundle!!.getString("TO_CHAT_URI") != createdChatUri && !event.participantVector.isEmpty()) {
            pendingBundle = withChatUri(createdChatUri, pendingBundle)
            startChat(createdChatUri)
        }
    }

    /**
     * Handles conversation related errors.
     */
    class ConversationErrorHandler: ConversationErrorCallback() {
        /**
         * Only FailedToCreateConversationOnServer opens the failure screen, started with the
         * application context. Other errors and a null error are only logged. As a nested class,
         * the handler has no access to the pending request.
         */
        override fun OnConversationErrorHappened(conversationError: ConversationError?) {
            conversationError?.let {
                Logger.log(Logger.LoggerModule.IM, ChatCreator::class.java, "OnConversationErrorHappened","error:${it.toString()}")
                if (it == ConversationError.FailedToCreateConversationOnServer) {
                    StartChatFailedDialogActivity.start(JabberApplication.getContext())
                }
            } ?: Logger.log(Logger.LoggerModule.IM, ChatCreator::class.java, "OnConversationErrorHappened","error: null")
        }
    }

    companion object {
        /**
         * This is in milliseconds, the unit postDelayed takes.
         */
        private const val JOIN_DELAY = 800L
    }
}
