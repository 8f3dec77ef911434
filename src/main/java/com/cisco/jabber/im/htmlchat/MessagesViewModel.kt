/*
 * Bridges a native chat message viewer to an HTML conversation page in a WebView, passing data
 * both ways through LiveData and a script queue. On construction the viewer is created through the
 * JNI factory and given a callback, a resource loader and a browser adapter. Loading the page
 * reads an HTML template from the app assets on an IO thread, fills its placeholders, and posts
 * the result to conversationHtml. Viewer callbacks become events on the LiveData fields. Scripts
 * the viewer wants run, including thumbnail-ready notices, are appended to pendingJavascript, and
 * javascriptTrigger is signalled so an observer can drain the queue. onCleared unregisters the
 * callback and deletes the viewer, which must not be used afterwards.
 */
package com.cisco.jabber.im.htmlchat

import android.app.Application
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.cisco.jabber.common.util.BitmapDecoder
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.commonheadmodule.IBrowserAdapter
import com.cisco.jabber.jcf.commonheadmodule.IMessageViewerCallback
import com.cisco.jabber.jcf.commonheadmodule.IResourceLoader
import com.cisco.jabber.jcf.commonheadmodule.LocalizedStringIds
import com.cisco.jabber.jcf.commonheadmodule.MessageViewer
import com.cisco.jabber.jcf.commonheadmodule.ThumbnailSize
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.contactservicemodule.Image
import com.cisco.jabber.jcf.servicefactory.CommonHeadFactory
import com.cisco.jabber.jcf.servicefactory.ServiceFactoryWrapperJNI
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.ChatSettings
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.Logger
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns one native viewer for its whole lifetime: it is created and wired in construction and
 * released only in onCleared.
 */
class MessagesViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Declared before messageViewer because Kotlin runs property initializers in textual order,
     * and later members read it.
     */
    private val context = getApplication<Application>().applicationContext
    /**
     * createMessageViewer returns ChatMessageViewer, so that type must be assignable to
     * MessageViewer for this declaration to compile.
     */
    private val messageViewer: MessageViewer = createMessageViewer()

    val conversationHtml = EventLiveData<String>()
    /**
     * Carries no data; posting Any() only signals that pendingJavascript has new entries. LiveData
     * postValue may merge several posts made before the main thread runs into one delivery, so the
     * scripts are kept in the queue rather than in this value.
     */
    val javascriptTrigger = MutableLiveData<Any>()
    /**
     * A concurrent queue is used because runJavascript adds from whatever thread the viewer calls
     * it on, while handleFileThumbnailReady adds on the main thread.
     */
    val pendingJavascript = ConcurrentLinkedQueue<String>()

    /**
     * The posted value is the requestId from onLongPressMessage and may be null.
     */
    val longPressMessageIds = EventLiveData<String>()
    /**
     * Posts only a placeholder Any(); observers learn nothing beyond the fact that the event
     * happened.
     */
    val readerReceiptEvents = EventLiveData<Any>()
    // Pair(uri, linkType)
    val urlLinkEvents = EventLiveData<Pair<String, String>>()
    // Triple(action, fileId, requestId)
    val fileActions = EventLiveData<Triple<String, String, String>>()
    // Triple(robotParams, messageText, requestId)
    val robotActions = EventLiveData<Triple<String, String, String>>()
    /**
     * Same placeholder-only pattern as readerReceiptEvents, posted from onChatViewMove.
     */
    val chatViewMoveEvents = EventLiveData<Any>()
    // Pair(messageText, requestId)
    val deleteMessageEvents = EventLiveData<Pair<String, String>>()
    /**
     * Same shape as deleteMessageEvents, with null text or id replaced by an empty string.
     */
    val resendMessageEvents = EventLiveData<Pair<String, String>>()

    /**
     * Kept in a field so the same instance can be passed to unregisterMessageViewerCallback in
     * onCleared.
     */
    private val viewerCallback = MessageViewerCallback()
    private val resourceLoader = MessagesResourceLoader()
    private val browserAdapter = MessagesBrowserAdapter()

    /**
     * This block runs after the fields above it are initialized, so the callback, loader and
     * adapter are non-null when registered. Moving it above them would register nulls.
     */
    init {
        messageViewer.initialize()

        // Register callback and resource loader
        Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java, "init",
                "register callback and set resource loader")
        messageViewer.registerMessageViewerCallback(viewerCallback)
        messageViewer.setResourceLoader(resourceLoader)
        messageViewer.setBrowserAdapter(browserAdapter)
    }

    /**
     * Passes the factory's raw native pointer together with the factory object to the JNI call,
     * and wraps the returned handle.
     */
    private fun createMessageViewer(): ChatMessageViewer {
        return ChatMessageViewer(
                ServiceFactoryWrapperJNI.CommonHeadFactory_createMessageViewer(
                    CommonHeadFactory.getCPtr(JcfServiceManager.getInstance().getCommonHeadFactory()),
                    JcfServiceManager.getInstance().getCommonHeadFactory()),
                true)
    }

    /**
     * Re-reads the device 12/24-hour setting each call, so call it again after that setting
     * changes to keep viewer timestamps in line.
     */
    fun updateTimestampFormat() {
        val timeFormat = if (DateFormat.is24HourFormat(context)) "24hour" else "12hour"
        messageViewer.updateTimestampFormatStyle(timeFormat, true, 0)
    }

    /**
     * Reading and rewriting the asset happens on the IO dispatcher. The result arrives later
     * through conversationHtml, not as a return value.
     */
    fun loadTemplateInBackground() {
        viewModelScope.launch(Dispatchers.IO) {
            loadConversationTemplate()
        }
    }

    /**
     * Unregisters the callback before deleting the viewer so no callback reaches this view model
     * after deletion. viewModelScope is already cancelled at this point, so queued handleJsRequest
     * work does not run on the deleted viewer.
     */
    override fun onCleared() {
        super.onCleared()
        messageViewer.unregisterMessageViewerCallback(viewerCallback)

        messageViewer.delete()
        Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                "onCleared", null)
    }

    /**
     * Hands a request string from the page to the viewer on the main thread, whatever thread the
     * caller is on.
     */
    fun handleJsRequest(message: String) {
        viewModelScope.launch(Dispatchers.Main) {
            messageViewer.handleJSRequest(message)
        }
    }

    fun loadConversation(uri: String, messageId: String) {
        messageViewer.loadConversation(uri, messageId)
    }

    /**
     * A null topicId does nothing; the viewer is not called.
     */
    fun goToBottom(topicId: String?) {
        topicId?.let { messageViewer.goToBottom(it) }
    }

    /**
     * Also a no-op when isTopicFocused is null; inFocus is then ignored.
     */
    fun setViewerFocus(inFocus: Boolean, isTopicFocused: String?) {
        isTopicFocused?.let { messageViewer.setMessageViewerInFocus(inFocus, it) }
    }

    /**
     * Builds the value for the {{Stylesheets}} placeholder. robot.css is added only when not in
     * teams mode.
     */
    private fun buildStylesheetLinks(): String = buildString {
        append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/prism.css\" />")
        append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/template.css\" />")
        append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/template_mobile.css\" />")
        append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/filetransfer.css\" />")
        append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/colorMode.css\" />")
        append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/template_android.css\" />")
        if (!ChatSettings.isTeamsMode()) {
            append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/robot.css\" />")
        }
    }

    /**
     * Always "default"; it fills {{COLOR_MODE}}.
     */
    private fun getColorMode(): String = "default"
    /**
     * Fills {{RUNTIME_MODE}} and uses the same teams-mode check as the robot stylesheet choice.
     */
    private fun getRuntimeMode(): String = if (ChatSettings.isTeamsMode()) "teams" else "xmpp"
    /**
     * Fills {{TEXT_DIRECTION}} from the current configuration, so a layout-direction change takes
     * effect only when the template is loaded again.
     */
    private fun getTextDirection(): String =
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) "rtl" else "ltr"
    /**
     * Returns an RTL CSS rule or an empty string, so in LTR the placeholder is removed without a
     * trace.
     */
    private fun getDirectionStyle(): String =
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) "html{direction: rtl;}" else ""

    /**
     * Browsers run plain script tags in document order, so this order is the order the page loads
     * its scripts; jabberInit.js comes last.
     */
    private fun getScriptTags(): String =
        "<script type=\"text/javascript\" src=\"js/jabberPostRequest.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberNativeLogger.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberThumbnailHandle.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberGifHandle.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberBaseRender.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberWindowUtil.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberMessageManager.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberScrollManager.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberContactManager.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberEventHandle.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/scripts_thirdparty/moment-with-locales.min.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/scripts_thirdparty/prism.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/scripts_thirdparty/long-press-event.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberSyntaxHighlight.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberGesture.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberLocalizationManager.js\"></script>" +
        "<script type=\"text/javascript\" src=\"js/jabberInit.js\"></script>"

    /**
     * Must stay off the main thread because it reads an asset. String.replace swaps every
     * occurrence of each placeholder, and placeholders missing from the file are simply skipped.
     * If assets is null the chain yields null and nothing is posted.
     */
    @WorkerThread
    private fun loadConversationTemplate() {
        // The banner and button texts for new messages share one localized string, and so do the
        // banner and button for new replies. The LOCK_TO_BOTTIOM spelling must match the
        // template's placeholders exactly.
        val template = context.assets?.open("ConversationTemplate.html")
            ?.bufferedReader()
            ?.use { it.readText() }
            ?.replace("{{JS_files}}", getScriptTags())
            ?.replace("{{Stylesheets}}", buildStylesheetLinks())
            ?.replace("{{COLOR_MODE}}", getColorMode())
            ?.replace("{{RUNTIME_MODE}}", getRuntimeMode())
            ?.replace("{{TEXT_DIRECTION}}", getTextDirection())
            ?.replace("{{DIRECTION_STYLE}}", getDirectionStyle())
            ?.replace("{{BOTTOM_CLICK}}", "onclick='jabberEventHandle.onBottomClicked(event)'")
            ?.replace("{{NEW_MESSAGE_BANNER_TEXT}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewMessages))
            ?.replace("{{NEW_MESSAGE_BUTTON_TEXT}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewMessages))
            ?.replace("{{NEW_MESSAGE_BUTTON_TOOLTIP}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewMessageTooltipText))
            ?.replace("{{NEW_REPLY_BANNER_TEXT}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewReplies))
            ?.replace("{{NEW_REPLY_BUTTON_TEXT}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewReplies))
            ?.replace("{{NEW_REPLY_BUTTON_TOOLTIP}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewReplyTooltipText))
            ?.replace("{{LOCK_TO_BOTTIOM_BUTTON_TOOLTIP}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.LockedToBottomTooltipText))
            ?.replace("{{LOCK_TO_BOTTIOM_BUTTON_ACC}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.LockToBottomButtonAcc))
            ?.replace("{{NEW_MESSAGE_BUTTON_ACC}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.NewMessageButtonAcc))
            ?.replace("{{CONVERSATION_ACC}}",
                    LocalizedStringLookup.getLocalizedString(LocalizedStringIds.ConversationAcc))
        // postValue is used because this runs on an IO thread; setting value here would throw.
        template?.let { conversationHtml.postValue(it) }
    }

    /**
     * Inner class so the overrides can post to the view model's LiveData fields. postValue is used
     * throughout because it is legal from any thread.
     */
    inner class MessageViewerCallback : IMessageViewerCallback() {
        override fun onChatViewMove() {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onChatViewMove", null)
            chatViewMoveEvents.postValue(Any())
        }

        /**
         * Only logs; the height is not forwarded.
         */
        override fun onChatViewHeightChange(height: Int) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onChatViewHeightChange", "height: $height")
        }

        // Not implemented
        override fun onShowContactProfile(contactUri: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onShowContactProfile", "contactUri: $contactUri")
        }

        /**
         * Only contactUri is used; the four integer arguments are ignored. A null URI opens
         * nothing.
         */
        override fun onShowContactDetails(contactUri: String?, i: Int, i1: Int, i2: Int, i3: Int) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onShowContactDetails", "contactUri: $contactUri")
            contactUri?.let {
                ContactUtils.openProfileByUri(
                    JabberApplication.getInstance(),
                    contactUri
                )
            }
        }

        override fun onStartOneToOneConversation(contactUri: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onStartOneToOneConversation", "contactUri: $contactUri")
        }

        /**
         * Null text or id becomes an empty string, so observers always receive non-null pair
         * members.
         */
        override fun onDeleteMessage(messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onDeleteMessage", "msgId: $requestId")
            deleteMessageEvents.postValue(Pair(messageText.orEmpty(), requestId.orEmpty()))
        }

        override fun onResendMessage(messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onResendMessage", "msgId: $requestId")
            resendMessageEvents.postValue(Pair(messageText.orEmpty(), requestId.orEmpty()))
        }

        /**
         * Only logs; no event is posted for flag toggles.
         */
        override fun onToggleMessageFlag(messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onToggleMessageFlag", "msgId: $requestId")
        }

        /**
         * Only logs; quoting produces no event.
         */
        override fun onQuoteMessage(messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onQuoteMessage", "msgId: $requestId")
        }

        /**
         * Unlike the other events, this posts the raw, possibly null, id without orEmpty().
         */
        override fun onLongPressMessage(requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onLongPressMessage", "msgId: $requestId")
            longPressMessageIds.postValue(requestId)
        }

        /**
         * The first argument is the clicked link's URI and goes first in the pair, as the field
         * comment states. Null parts become empty strings.
         */
        override fun onClickUrlLink(contactUri: String?, linkType: String?) {
            urlLinkEvents.postValue(Pair(contactUri.orEmpty(), linkType.orEmpty()))
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onCLickUrlLink", "uri: $contactUri", "linktype: $linkType")
        }

        override fun onClickReaderReceipts() {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onClickReaderReceipts", null)
            readerReceiptEvents.postValue(Any())
        }

        override fun onDismissContactDetails() {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onDismissContactDetails", null)
        }

        /**
         * Starts a call only when the URI is non-null, resolves to a contact, and that contact's
         * preferred phone number is non-empty. Otherwise it only logs.
         */
        override fun onClickCallMeEmoticon(callMeUri: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onClickCallMeEmoticon", "contactUri: $callMeUri")
            callMeUri?.let {
                val contact: Contact? = ContactUtils.getContactByUri(it)
                if (contact != null && !TextUtils.isEmpty(contact.preferredPhoneNumber)) {
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                            .startCall(contact.preferredPhoneNumber)
                }
            }
        }

        /**
         * All file callbacks share fileActions. The first element tells them apart:
         * FILE_PREVIEW_CLICK here, then STOP, ACCEPT and DECLINE below.
         */
        override fun onPreviewFile(fileId: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onPreviewFile", "filePath: $fileId")
            fileActions.postValue(Triple("FILE_PREVIEW_CLICK", fileId.orEmpty(), requestId.orEmpty()))
        }

        override fun releaseChatWebviewFocus() {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "releaseChatWebviewFocus", null)
        }

        override fun onStopFile(fileId: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onStopFile", "fileId: $fileId")
            fileActions.postValue(Triple("FILE_STOP_CLICK", fileId.orEmpty(), requestId.orEmpty()))
        }

        override fun onDownloadFile(fileId: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onDownloadFile", "fileId: $fileId")
            fileActions.postValue(Triple("FILE_ACCEPT_CLICK", fileId.orEmpty(), requestId.orEmpty()))
        }

        /**
         * Only logs; browsing posts nothing to fileActions.
         */
        override fun onBrowseFile(fileId: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onBrowseFile", "filePath: $fileId")
        }

        override fun onDeclineFile(fileId: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onDeclineFile", "fileId: $fileId")
            fileActions.postValue(Triple("FILE_DECLINE_CLICK", fileId.orEmpty(), requestId.orEmpty()))
        }

        // Not implemented
        override fun onCopyECMFileLink(messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onCopyECMFileLink", "msgId: $requestId")
        }

        // Not implemented
        override fun onRefreshECMFile(messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onRefreshECMFile", "msgId: $requestId")
        }

        /**
         * Each null part becomes an empty string before posting.
         */
        override fun onRobotMessageAction(robotAction: String?, messageText: String?, requestId: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onRobotMessageAction", "robotParams: $robotAction")
            robotActions.postValue(Triple(robotAction.orEmpty(), messageText.orEmpty(), requestId.orEmpty()))
        }

        /**
         * The argument named messageText is forwarded as handleFileThumbnailReady's fileId, and
         * messageId as its requestId.
         */
        override fun onFileThumbnailReady(
            messageText: String?, messageId: String,
            fileSize: Long, isTransferOnGoing: Boolean
        ) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "onFileThumbnailReady", "conversationId: $messageText")
            // Dispatched to Main because handleFileThumbnailReady sets javascriptTrigger.value
            // directly, which LiveData allows only on the main thread.
            viewModelScope.launch(Dispatchers.Main) {
                handleFileThumbnailReady(
                        this@MessagesViewModel,
                        messageText,
                        requestId = messageId,
                        fileSize = fileSize,
                        isTransferOnGoing = isTransferOnGoing
                )
            }
        }
    }

    /**
     * A nested class, not an inner one, so it reaches no view model state. All text comes from
     * LocalizedStringLookup.
     */
    class MessagesResourceLoader : IResourceLoader() {
        /**
         * A null id yields an empty string instead of a lookup.
         */
        override fun getLocalizedString(id: LocalizedStringIds?): String {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "getLocalizedString", "id: $id")
            return if (id != null) {
                LocalizedStringLookup.getLocalizedString(id)
            } else ""
        }

        /**
         * Replaces the given Image's bytes in place with the AVATAR-decoded bytes and returns the
         * same object. prevImageRatio and prevImageWidth are not used. A null image returns null.
         */
        override fun processAvatarImage(
            image: Image?,
            prevImageRatio: Long,
            prevImageWidth: Long
        ): Image? {
            return image?.apply {
                Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                        "processAvatarImage", "image size:${dataLength}")
                val decodedBytes = BitmapDecoder.decodeAndCompressBytes(data,
                        dataLength.toInt(), BitmapDecoder.BitmapType.AVATAR)
                initData(decodedBytes, decodedBytes.size)
            }
        }

        /**
         * Like processAvatarImage but with COMPRESS decoding. It also writes the decoded bounds
         * into newImageSize when that is non-null, so the caller learns the new dimensions through
         * that argument.
         */
        override fun compressImage(originalImage: Image?, newImageSize: ThumbnailSize?): Image? {
            return originalImage?.apply {
                Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                        "compressImage", "image size:${dataLength}")
                val decodedBytes = BitmapDecoder.decodeAndCompressBytes(data,
                        dataLength.toInt(), BitmapDecoder.BitmapType.COMPRESS)
                val bounds = FileUtils.getImageBoundsFromBytes(decodedBytes)
                newImageSize?.setWidth(bounds.width())
                newImageSize?.setHeight(bounds.height())
                initData(decodedBytes, decodedBytes.size)
            }
        }

        /**
         * Returns this fixed literal exactly as written.
         */
        override fun representationForAvatarImage(): String {
            return "avator"
        }

        /**
         * Ignores requestId and always returns a new empty Image.
         */
        override fun getUserAvatar(requestId: String?): Image {
            return Image()
        }

        /**
         * Logs the request and always returns an empty string, whatever template is asked for.
         */
        override fun getTemplate(templateName: String?, extraParams: String?): String {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "getTemplate", "name: $templateName, ext: $extraParams")
            return ""
        }
    }

    /**
     * Inner class so scripts can be added to the view model's queue.
     */
    inner class MessagesBrowserAdapter : IBrowserAdapter() {
        override fun runJavascript(script: String?) {
            Logger.debug(Logger.LoggerModule.IM, MessagesViewModel::class.java,
                    "runJavascript", null)
            // A null script is dropped. Otherwise it is queued before the trigger is posted, so it
            // is present when the observer runs.
            script?.let {
                pendingJavascript.add(it)
                javascriptTrigger.postValue(Any())
            }
        }
    }
}

/**
 * Tells the page that a file's thumbnail is ready, through the same script queue the viewer uses,
 * so the javascriptTrigger observer runs it on the main thread.
 */
private fun handleFileThumbnailReady(
    viewModel: MessagesViewModel,
    fileId: String?,
    requestId: String,
    fileSize: Long,
    isTransferOnGoing: Boolean
) {
    // JSONObject.quote turns each string into a quoted, escaped JavaScript literal. For example,
    // fileId "f1", requestId "r9", size 2048 and no transfer give
    // jabberThumbnailHandle.onFileThumbnailReady("f1", "r9", 2048, false). A null fileId becomes
    // "".
    val script = "jabberThumbnailHandle.onFileThumbnailReady(" +
            "${JSONObject.quote(fileId.orEmpty())}, ${JSONObject.quote(requestId)}, $fileSize, $isTransferOnGoing)"
    viewModel.pendingJavascript.add(script)
    // Set synchronously because the only caller already runs on Dispatchers.Main.
    viewModel.javascriptTrigger.value = Any()
}
