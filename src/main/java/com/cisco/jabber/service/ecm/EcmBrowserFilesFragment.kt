/*
 * Loads the ECM service's client URL into a WebView and, after each page finishes, calls a script
 * function with the service's client id to start a file picker. The page reports back through the
 * ECMExtensions bridge: cancel closes the host activity, an error shows a dialog, and share passes
 * the selected file info to EcmFileSharingOptionActivity unless the selection is over the
 * remaining file count. EcmWebChromeClient keeps the progress bar updated, sends file-chooser
 * requests to an activity-result launcher through the shared filePathCallback field, and opens
 * script popups in a sibling WebView. binding is set in onCreateView and used by every callback
 * after that.
 */
package com.cisco.jabber.service.ecm

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.cisco.im.intune.R
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.Logger.LoggerModule
import com.microsoft.intune.mam.client.widget.MAMWebView
import app.startup.BaseFragment
import app.ui.binding.OneDriveBrowserBaseBinding

class EcmBrowserFilesFragment : BaseFragment() {
    private lateinit var binding: OneDriveBrowserBaseBinding

    private val ecmServiceManager = JcfServiceManager.getInstance().ecmService
    /**
     * Holds the page's callback from onShowFileChooser until a result arrives; it is cleared after
     * delivery so each callback gets only one value.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooserLauncher = registerActivityResult { result ->
        val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
    }

    private companion object

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webView: WebView?) {
        webView?.settings?.apply {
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

    private inner class EcmWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Runs after every finished page load, not only the first. The client id is placed
            // inside a single-quoted script string.
            val ecmClientOneDriveInitScript = "javascript:launchOneDrivePicker('${ecmServiceManager.clientId}');"
            binding.ecmWebview.evaluateJavascript(ecmClientOneDriveInitScript, null)
            binding.progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Reset on each load start so the bar counts up from zero; onPageFinished hides it
            // again.
            binding.progressBar.progress = 0
            binding.progressBar.visibility = View.VISIBLE
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
            Logger.log(
                LoggerModule.IM,
                EcmBrowserFilesFragment::class.java,
                "onReceivedSslError",
                "error:" + error.toString()
            )
        }
    }

    private inner class EcmWebChromeClient : WebChromeClient() {
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            if (view != null) {
                // The popup is built only while the fragment is attached to an activity.
                val popUpWebView = if (activity != null) MAMWebView(activity!!) else null
                configureWebView(popUpWebView)
                view.parent?.let {
                    (it as? ViewGroup)?.let {
                        (it.addView(popUpWebView, 1))
                    }
                }
                popUpWebView?.apply {
                    // The popup gets plain clients that only handle its closing, so it has no
                    // bridge, no progress updates and no file chooser.
                    webChromeClient = object : WebChromeClient() {
                        // Closing the popup removes it from its parent before destroying it, which
                        // brings the main view back into sight.
                        override fun onCloseWindow(window: WebView?) {
                            (window?.parent as? ViewGroup)?.removeView(window)
                            window?.destroy()
                        }
                    }
                    webViewClient = WebViewClient()
                }
                (resultMsg?.obj as? WebView.WebViewTransport)?.webView = popUpWebView
                resultMsg?.sendToTarget()
            }
            return true
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            binding.progressBar.progress = newProgress
        }

        override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
            // Replaces any earlier callback that is still waiting; fileChooserLauncher delivers
            // the result to it later.
            filePathCallback = callback
            params?.createIntent()?.let { fileChooserLauncher.launch(it) }
            return true
        }
    }

    @Keep
    private inner class EcmJSBridge {
        /**
         * WebView calls these methods on a background thread, which is why ecmError and ecmShare
         * post their UI work with runOnUiThread.
         */
        @JavascriptInterface
        fun ecmCancel() {
            Logger.log(LoggerModule.IM, EcmJSBridge::class.java, "ecmCancel", "Canceled")
            activity?.finish()
        }

        @JavascriptInterface
        fun ecmError(errorMsg: String) {
            Logger.log(LoggerModule.IM, EcmJSBridge::class.java, "ecmError", errorMsg)
            activity?.let {
                it.runOnUiThread {
                    showMaxCountDialog(it, getString(R.string.ecm_file_common_error))
                }
            }
        }

        @JavascriptInterface
        fun ecmShare(fileInfo: String) {
            Logger.log(LoggerModule.IM, EcmJSBridge::class.java, "ecmShare", "ecm share")
            activity?.apply {
                runOnUiThread {
                    val filesVector = ecmServiceManager.createFileInfos(fileInfo)
                    val chatPreviewCount = intent.getIntExtra("CHAT_PREVIEW_COUNT", 0)
                    // The limit is ten files in total, counting the chat preview count. For
                    // example, with a count of 3 at most 7 can be shared, so picking 8 shows the
                    // total-count message with 3 filled in. With a count of 0 the plain message is
                    // shown instead.
                    if (filesVector.size() > 10 - chatPreviewCount) { // max allowed 10 files
                        val errorMsg = when {
                            chatPreviewCount > 0 -> getString(R.string.ecm_file_max_count_total_error, chatPreviewCount)
                            else -> getString(R.string.ecm_file_max_count_error)
                        }
                        showMaxCountDialog(this, errorMsg)
                    } else {
                        Intent().apply {
                            putExtra("ECM_FILES_RESULT", fileInfo)
                        }
                        // The raw fileInfo string is passed on, and the browser activity then
                        // closes.
                        EcmFileSharingOptionActivity.start(this, fileInfo)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Used for both picker errors and the count limit. Because it cannot be cancelled, OK is the
     * only way out, and OK also closes the activity.
     */
    private fun showMaxCountDialog(activity: FragmentActivity, errorMsg: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.ecm_file_max_count_title)
            .setMessage(errorMsg)
            .setPositiveButton(R.string.ok) { dialog, _ -> onMaxCountConfirmed(activity, dialog) }
            .setCancelable(false)
            .create()
            .show()
    }

    private fun onMaxCountConfirmed(activity: FragmentActivity, dialog: DialogInterface) {
        dialog.dismiss()
        activity.finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = OneDriveBrowserBaseBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureWebView(binding.ecmWebview)
        val webView = binding.ecmWebview
        // When the service has no client URL nothing is loaded, so the picker script never runs.
        ecmServiceManager.clientUrl?.let {
            webView.loadUrl(it)
        }
        // The page reaches the bridge as the global object ECMExtensions.
        webView.addJavascriptInterface(EcmJSBridge(), "ECMExtensions")
        webView.webViewClient = EcmWebViewClient()
        webView.webChromeClient = EcmWebChromeClient()
    }
}
