/*
 * Shows a remote file in a WebView, using the remote URL, file id, message id and conversation URI
 * passed as intent extras. On view creation it reads those extras and looks up the matching file
 * info. That file info drives the activity title. The fragment then shows a no-permission panel or
 * a disconnection panel, or loads the URL. EventBus events reload the page when authentication
 * becomes enabled or when this exact file is refreshed. The registrations made in onViewCreated
 * and readIntentExtras are undone in onDestroyView. File chooser requests from the page go through
 * an activity result launcher, and the pending callback is kept until the result returns.
 */
package com.cisco.jabber.service.ecm

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import app.startup.BaseFragment
import com.cisco.im.intune.R
import com.cisco.jabber.im.teams.mode.ConversationListManager
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfo
import com.cisco.jabber.jcf.impresenceservicesmodule.AdvancedFileInfoObserver
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.setting.SettingChildActivity
import com.cisco.jabber.setting.SettingId
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ClipboardUtils
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.Logger
import app.ui.binding.EcmBrowserBinding
import app.ui.dialog.BottomSheetMenu
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.compat.ViewUtils

class EcmBrowserFragment : BaseFragment() {
    private var remoteUrl: String? = null
    private var fileId: String? = null
    private var messageId: String? = null
    private var conversationUri: String? = null
    private var fileInfo: AdvancedFileInfo? = null
    /**
     * Pending WebView callback. It is stored by onShowFileChooser and answered, then cleared, by
     * onFileChooserResult.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var binding: EcmBrowserBinding
    private val ecmServiceManager = JcfServiceManager.getInstance().ecmService
    private var fileInfoObserver = FileInfoObserver()
    /**
     * Chooser results from the launched intent are handed to onFileChooserResult.
     */
    private val fileChooserLauncher =
        registerActivityResult {
            onFileChooserResult(it)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = EcmBrowserBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Undoes the EventBus registration and the observer added in readIntentExtras. When no
     * matching file was found, fileInfo is null and there is no observer to remove.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        fileInfo?.removeObserver(fileInfoObserver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = binding.ecmWebview
        webView.configureWebView()
        // Must run before the state check below, because that check depends on remoteUrl.
        readIntentExtras()

        // Checks run in priority order: not enabled, then not authenticated, then a non-empty URL.
        // For example, enabled but unauthenticated shows only the disconnection panel and loads
        // nothing until an enabled EcmFlag event arrives. When enabled and authenticated with an
        // empty URL, no panel is changed and nothing loads.
        if (!ecmServiceManager.isEcmEnabled()) {
            ViewUtils.setVisibleOrGone(binding.ecmPreviewDisconnection.container, false)
            ViewUtils.setVisibleOrGone(binding.ecmPreviewNoPermission.container, true)
        } else if (!ecmServiceManager.isMsAuthenticated) {
            ViewUtils.setVisibleOrGone(binding.ecmPreviewDisconnection.container, true)
            ViewUtils.setVisibleOrGone(binding.ecmPreviewNoPermission.container, false)
        } else if (!TextUtils.isEmpty(remoteUrl)) {
            ViewUtils.setVisibleOrGone(binding.ecmPreviewNoPermission.container, false)
            ViewUtils.setVisibleOrGone(binding.ecmPreviewDisconnection.container, false)
            webView.loadUrl(remoteUrl!!)
        }
        webView.webViewClient = EcmWebViewClient()
        webView.webChromeClient = EcmWebChromeClient()
        bindClickListeners()
        // Subscribes both onEvent handlers. This must be balanced by the unregister call in
        // onDestroyView.
        EventBus.getDefault().register(this)
    }

    /**
     * Enables JavaScript, script-opened and multiple windows, DOM storage, wide viewport and zoom,
     * and turns off saving of form data.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun WebView.configureWebView() {
        settings.apply {
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            saveFormData = false
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
        }
    }

    private fun bindClickListeners() {
        binding.ecmPreviewDisconnection.ecmConnectLink.setOnClickListener {
            // The connect link opens the ECM settings screen so the user can authenticate.
            SettingChildActivity.start(activity, SettingId.ecm_settings)
        }
        binding.ecmFileActions.ecmMore.setOnClickListener {
            showShareMenu()
        }
        // Opens the conversation at this file's message, then closes this browser activity.
        binding.ecmFileActions.ecmShow.setOnClickListener {
            ConversationListManager.getInstance().openChatWithMessage(conversationUri, messageId, activity)
            requireActivity().finish()
        }
    }

    /**
     * Fills the four ids from the intent, then finds the file info used for the title. It returns
     * early with fileInfo left null when there is no intent, no conversation, no file message
     * list, or an empty list. A null conversation URI is looked up as an empty string.
     */
    private fun readIntentExtras() {
        val intent = activity?.intent
        intent ?: return
        remoteUrl = intent.getStringExtra("ECM_FILE_REMOTE_URL")
        fileId = intent.getStringExtra("ECM_FILE_ID")
        messageId = intent.getStringExtra("ECM_MSG_ID")
        conversationUri = intent.getStringExtra("ECM_CONVERSATION_URI")
        val conversationService = JcfServiceManager.getInstance().imServiceManager
        val imConversation = conversationService.findConversation(conversationUri ?: "")
        val conversation = imConversation?.conversationInstance ?: return
        val fileMessageVector = conversation.allFileMessages
        fileMessageVector ?: return

        if (fileMessageVector.size() <= 0L) {
            return
        }
        // Search from the newest file message backwards
        val messageIter: Iterator<Int> = (0 until fileMessageVector.size().toInt()).reversed().iterator()
        while (messageIter.hasNext()) {
            val messageInd = messageIter.next()
            val message = fileMessageVector[messageInd]
            if (message?.id != messageId) {
                continue
            }
            // A matching message without a file list ends the whole search.
            val fileVector = fileMessageVector[messageInd].fileList ?: return
            for (fileInd in 0 until fileVector.size().toInt()) {
                val file = fileVector[fileInd]
                if (file?.id != fileId) {
                    continue
                }
                // Keeps the first file whose id matches and observes it, so later changes to the
                // name or size refresh the title.
                fileInfo = fileVector[fileInd]
                fileInfo?.addObserver(fileInfoObserver)
                updateTitle()
                break
            }
            // Only the first matching message is examined, even when none of its files match.
            break
        }
    }

    private fun copyShareLink() {
        remoteUrl?.let {
            ClipboardUtils.copyToClipboard(requireActivity(), it)
        }
    }

    private fun showShareMenu() {
        val builder = BottomSheetMenu.Builder(requireActivity())
        builder.addStringItem(R.string.copy_share_link)
        // Reload is offered only when the service is enabled and authenticated, so item positions
        // vary. The listener below therefore dispatches on the title resource, not on position.
        if (ecmServiceManager.isEcmEnabled() && ecmServiceManager.isMsAuthenticated) {
            builder.addStringItem(R.string.ecm_reload)
        }
        builder.addStringItem(R.string.open_in_one_drive)
        builder.setListener(object : BottomSheetMenu.OnItemSelectedListener {
            override fun onItemSelected(postion: Int, titleRes: Int) {
                when (titleRes) {
                    R.string.copy_share_link -> copyShareLink()
                    R.string.open_in_one_drive -> openInOneDrive()
                    R.string.ecm_reload -> reloadEcmFile()
                }
            }
        })
        builder.build()
    }

    private fun openInOneDrive() {
        remoteUrl?.let {
            IntentUtils.openUrl(activity, it)
        }
    }

    /**
     * Shows the toast, then asks the conversation to refresh this file, passing whether it is a
     * room conversation. Completion arrives as an EcmFileRefreshedEvent, which reloads the page.
     * If the conversation is not found, only the toast appears.
     */
    private fun reloadEcmFile() {
        Toast.makeText(context, R.string.ecm_reloading, Toast.LENGTH_SHORT).show()
        val conversationService = JcfServiceManager.getInstance().imServiceManager
        val conversation = conversationService.findConversation(conversationUri ?: "")
            ?.conversationInstance
        conversation?.RefreshEcmFile(
            messageId,
            fileId,
            conversationService.findConversation(conversationUri ?: "")!!.isRoomConversation()
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ecmMsAuthenticationState: EcmFlag) {
        Logger.log(Logger.LoggerModule.IM, this, "onEvent", "ecmMsAuthenticationState changed")
        if (ecmMsAuthenticationState.enabled) {
            ViewUtils.setVisibleOrGone(binding.ecmPreviewDisconnection.container, false)
            remoteUrl?.let { binding.ecmWebview.loadUrl(it) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ecmRefreshedFinishedEvent: EcmFileRefreshedEvent) {
        if (conversationUri == ecmRefreshedFinishedEvent.conversationId &&
                messageId == ecmRefreshedFinishedEvent.messageId &&
                fileId == ecmRefreshedFinishedEvent.fileId
        ) {
            remoteUrl?.let { binding.ecmWebview.loadUrl(it) }
        }
    }

    private fun onFileChooserResult(result: ActivityResult) {
        // Forwards whatever parseResult derives from the result code and data. The callback is
        // cleared afterwards so each request is answered once.
        WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            .also { fileChooserCallback?.onReceiveValue(it) }
        fileChooserCallback = null
    }

    private fun updateTitle() {
        val fileInfo = fileInfo ?: return
        // Assumes the hosting activity is an EcmBrowserActivity.
        val activity = activity as EcmBrowserActivity
        activity.setTitleAndSubtitle(
            fileInfo.displayName,
            ChatUtils.formatFileSize(fileInfo.totalBytes)
        )
    }

    /**
     * On page start, resets the progress bar to 0 and shows it. It hides the bar when the page
     * finishes. EcmWebChromeClient updates the bar's percentage in between.
     */
    private inner class EcmWebViewClient : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.progressBar.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                binding.progressBar.progress = 0
                binding.progressBar.visibility = View.VISIBLE
            }
        }

    private inner class EcmWebChromeClient : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                binding.progressBar.progress = newProgress
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView that this app handles the chooser and will
                // answer the stored callback later.
                fileChooserCallback = filePathCallback
                fileChooserParams?.createIntent()?.let {
                    fileChooserLauncher.launch(it)
                }
                return true
            }
        }

    /**
     * Each of the three change notifications re-runs updateTitle, which reads only the display
     * name and total bytes.
     */
    private inner class FileInfoObserver : AdvancedFileInfoObserver() {

            override fun OnDisplayNameChanged() {
                updateTitle()
            }

            override fun OnTotalBytesChanged() {
                updateTitle()
            }

            override fun OnThumbnailChanged() {
                updateTitle()
            }
        }
}
