/*
 * Connects one ConversationListener to the IM presence service's conversation callbacks.
 * registerCallbacks stores the listener and registers every callback object held here;
 * unregisterCallbacks removes the same objects and then drops the listener. Each listener-facing
 * callback reads the listener through getListener at call time, so events arriving with no
 * listener set are dropped silently. Search callbacks convert native result vectors into wrapped
 * items through SearchResultFactory and pass them on with the service's two flags unchanged. The
 * mute, avatar and reachability callbacks post events of their own instead of using the listener.
 */
package com.cisco.jabber.service.im.jcf

import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationContactSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationContactSearchResultVector
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationContactSearchResultsCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationUnreadCountChangedCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.FailedToCreateGroupChatCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.FileSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.FileSearchResultVector
import com.cisco.jabber.jcf.impresenceservicesmodule.FileSearchResultsCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.ImPolicy
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageSearchResultVector
import com.cisco.jabber.jcf.impresenceservicesmodule.MessageSearchResultsCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.RoomSearchResult
import com.cisco.jabber.jcf.impresenceservicesmodule.RoomSearchResultVector
import com.cisco.jabber.jcf.impresenceservicesmodule.RoomSearchResultsCallback
import com.cisco.jabber.jcf.impresenceservicesmodule.SucceededToSendGroupChatInvitationCallback
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.im.search.FileSearchResultItem
import com.cisco.jabber.service.im.search.MessageSearchResultItem
import com.cisco.jabber.service.im.search.RoomSearchResultItem
import com.cisco.jabber.utils.Logger
import app.im.observer.ConversationListener
import search.ConversationContact
import search.SearchResultFactory

class IMConversationServiceCallBackHandler {
    /**
     * The service lookup is deferred to first use, normally in registerCallbacks, and the same
     * instance is reused by every later call.
     */
    private val imService = lazy { JcfServiceManager.getInstance().getImServiceManager().getImPresenceService() }
    /**
     * Callback objects are kept as fields because unregisterCallbacks must pass the very same
     * instances that were registered.
     */
    private val alreadyExistsCallback = ExistingConversationCallback()
    private val globalMuteCallback = GlobalMuteFailedCallback()
    private val roomAvatarCallback = RoomAvatarResultCallback()
    private val reachabilityCallback = ReachabilityResultCallback()
    /**
     * Set only by registerCallbacks and cleared by unregisterCallbacks. While it is null,
     * callbacks reach no listener.
     */
    private var callbackListener: ConversationListener? = null

    /**
     * Only logs and calls the listener's onSearchStarted. No count is passed along.
     */
    private var unreadCountCallback: ConversationUnreadCountChangedCallback = object : ConversationUnreadCountChangedCallback() {
        override fun OnConversationUnreadCountChanged() {
            Logger.log(Logger.LoggerModule.IM, this, "OnConversationUnreadCountChanged", null)

            getListener()?.apply {
                onSearchStarted()
            }
        }
    }

    /**
     * Each group-chat failure case is logged and mapped to a different listener method. A timeout
     * goes to onRefreshed and a policy result to onClosed. The participant limit goes to
     * onSearchTimeout with the limit, and no invitee goes to onNoResults.
     */
    private val groupChatFailedCallback: FailedToCreateGroupChatCallback = object : FailedToCreateGroupChatCallback() {
        override fun OnCreateGroupChatTimeOut() {
            Logger.log(Logger.LoggerModule.IM, this, "Create group chat failure", "timeout")

            getListener()?.apply {
                onRefreshed()
            }
        }

        override fun OnFailedCreateGroupChatResultReceived(imPolicy: ImPolicy) {
            Logger.log(Logger.LoggerModule.IM, this, "Create group chat failure", "policy = %s", imPolicy)

            getListener()?.apply {
                onClosed()
            }
        }

        override fun OnGroupChatParticipantsLimitReachecd(limit: Long) {
            Logger.log(Logger.LoggerModule.IM, this, "Create group chat failure", "LimitReachecd: %s", limit)

            getListener()?.apply {
                onSearchTimeout(limit)
            }
        }

        override fun OnNoInviteeInGroupChat() {
            Logger.log(Logger.LoggerModule.IM, this, "Create group chat failure", "OnNoInviteeInGroupChat")

            getListener()?.apply {
                onNoResults()
            }
        }
    }

    private val roomSearchCallback = object : RoomSearchResultsCallback() {
        // A null vector delivers nothing. Otherwise each index from 0 to size minus 1 is read and
        // wrapped in order; for example, size 3 yields three items. A copy of the list in an
        // ArrayList goes to onPersonsFound with both flags as received.
        override fun OnRoomSearchResultsReturned(vector: RoomSearchResultVector?, flag1: Boolean, flag2: Boolean) {
            vector?.let {
                val results = List<RoomSearchResultItem>(it.size().toInt()) { i ->
                    val result: RoomSearchResult = it.get(i)
                    SearchResultFactory.wrapRoom(result)
                }
                getListener()?.apply {
                    onPersonsFound(ArrayList(results), flag1, flag2)
                }
            }
        }
    }

    private val messageSearchCallback = object : MessageSearchResultsCallback() {
        // Same conversion as the room search, wrapping with wrapMessage and delivering through
        // onRoomsFound.
        override fun OnMessageSearchResultsReturned(vector: MessageSearchResultVector?, flag1: Boolean, flag2: Boolean) {
            vector?.let {
                val results = List<MessageSearchResultItem>(it.size().toInt()) { i ->
                    val result: MessageSearchResult = it.get(i)
                    SearchResultFactory.wrapMessage(result)
                }
                getListener()?.apply {
                    onRoomsFound(ArrayList(results), flag1, flag2)
                }
            }
        }
    }

    private val fileSearchCallback = object : FileSearchResultsCallback() {
        // Same conversion again, wrapping with wrapFile and delivering through onMessagesFound.
        override fun OnFileSearchResultsReturned(vector: FileSearchResultVector?, flag1: Boolean, flag2: Boolean) {
            vector?.let {
                val results = List<FileSearchResultItem>(it.size().toInt()) { i ->
                    val result: FileSearchResult = it.get(i)
                    SearchResultFactory.wrapFile(result)
                }
                getListener()?.apply {
                    onMessagesFound(ArrayList(results), flag1, flag2)
                }
            }
        }
    }

    private val contactSearchCallback = object : ConversationContactSearchResultsCallback() {
        // Same conversion without flags, with the contacts going to onContactsFound.
        override fun OnConversationContactSearchResultsReturned(vector: ConversationContactSearchResultVector?) {
            vector?.let {
                val results = List<ConversationContact>(it.size().toInt()) { i ->
                    val result: ConversationContactSearchResult = it.get(i)
                    SearchResultFactory.wrapContact(result)
                }
                getListener()?.apply {
                    onContactsFound(ArrayList(results))
                }
            }
        }
    }

    private val invitationSentCallback = object : SucceededToSendGroupChatInvitationCallback() {
        // A successful invitation carries no data, so the listener only gets onSearchCleared.
        override fun OnSucceededToSendGroupChatInvitationResultReceived() {
            Logger.log(Logger.LoggerModule.IM, this, "SucceededToSendGroupChatInvitation", null)

            getListener()?.apply {
                onSearchCleared()
            }
        }
    }

    private fun getListener(): ConversationListener? {
        return callbackListener
    }

    private fun getImService(): InstantMessageConversationService {
        return imService.value
    }

    /**
     * The listener is stored before any callback is registered, so a callback fired during
     * registration already finds it. Each call replaces the previous listener.
     */
    fun registerCallbacks(imConversationCallbackListener: ConversationListener) {
        callbackListener = imConversationCallbackListener
        getImService().RegisterFailedToCreateGroupChatCallback(groupChatFailedCallback)
        getImService().RegisterSucceededToSendGroupChatInvitationCallback(invitationSentCallback)
        getImService().RegisterConversationAlreadyExistsCallback(alreadyExistsCallback)
        getImService().RegisterPChatGlobalMuteFailedCallback(globalMuteCallback)
        getImService().RegisterUpdateRoomAvatarResultCallback(roomAvatarCallback)
        getImService().RegisterCheckIMServersReachabilityResultCallback(reachabilityCallback)
        getImService().RegisterConversationUnreadCountChangedCallback(unreadCountCallback)
        getImService().RegisterRoomSearchResultsCallback(roomSearchCallback)
        getImService().RegisterMessageSearchResultsCallback(messageSearchCallback)
        getImService().RegisterFileSearchResultsCallback(fileSearchCallback)
        getImService().RegisterConversationContactSearchResultsCallback(contactSearchCallback)
    }

    /**
     * Unregisters the same instances in the same order and clears the listener last. Once it is
     * null, every getListener-based callback does nothing.
     */
    fun unregisterCallbacks() {
        getImService().UnregisterFailedToCreateGroupChatCallback(groupChatFailedCallback)
        getImService().UnregisterSucceededToSendGroupChatInvitationCallback(invitationSentCallback)
        getImService().UnregisterConversationAlreadyExistsCallback(alreadyExistsCallback)
        getImService().UnRegisterPChatGlobalMuteFailedCallback(globalMuteCallback)
        getImService().UnregisterUpdateRoomAvatarResultCallback(roomAvatarCallback)
        getImService().UnregisterCheckIMServersReachabilityResultCallback(reachabilityCallback)
        getImService().UnregisterConversationUnreadCountChangedCallback(unreadCountCallback)
        getImService().UnregisterRoomSearchResultsCallback(roomSearchCallback)
        getImService().UnregisterMessageSearchResultsCallback(messageSearchCallback)
        getImService().UnregisterFileSearchResultsCallback(fileSearchCallback)
        getImService().UnregisterConversationContactSearchResultsCallback(contactSearchCallback)
        callbackListener = null
    }
}
