/*
 * Shows the tab that BrowserPluginManager currently reports as hitTab in a WebView. A plain tab
 * loads its URL directly; an internal tab first gets a transformed URL and then loads it with
 * cookie and Authorization headers. Loading starts in onViewCreated through loadCustomTab. When no
 * transformed URL is cached, the load resumes in the URLTransformCompleteEvent handler. EventBus
 * events push presence, locale and telephony data into the page as JavaScript calls. The loading
 * code and the WebViewClient callbacks share currentUrl, isCustomTabMode and edgeHost, and
 * downloads wait for a storage permission grant before going to DownloadManager.
 */
package com.cisco.jabber.app.browserplugin

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cisco.im.intune.R
import com.cisco.jabber.app.cert.CertAlertManager
import app.compat.ActivityFinder
import app.compat.LocaleUtils
import com.cisco.jabber.app.menu.BrowserPluginManager
import app.startup.BaseFragment
import app.startup.ToastHelper
import app.tabs.BrowserTabItem
import app.ui.binding.BrowserPluginLaunchBinding
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.servicefactory.SFHelper
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.lifecycle.URLTransformCompleteEvent
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.PermissionUtils
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.net.MalformedURLException
import java.net.URL
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.ThreadMode

class BrowserPluginLaunchFragment : BaseFragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    /**
     * URL of the page in view. It is seeded from hitTab or from saved state and replaced on every
     * onPageStarted. Transform results are matched against it, so only a transform for the page
     * still shown gets loaded.
     */
    private var currentUrl: String? = ""
    /**
     * True only after an internal tab began loading; shouldInterceptRequest adds cookies only
     * while it is set.
     */
    private var isCustomTabMode = false
    /**
     * Written on the main thread in loadViaEdge but read in setEdgeCookies from
     * shouldInterceptRequest, which WebView calls off the UI thread, hence Volatile.
     */
    @Volatile
    private var edgeHost: String? = null
    /**
     * Holds one pending download between onDownloadRequested and the permission result. The result
     * callback clears it on grant and on denial, so one grant enqueues at most one file.
     */
    private var downloadInfo: DownloadInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole lifetime, not the view's, and paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BrowserPluginLaunchBinding.inflate(inflater, container, false)
        binding.let {
            webView = it.browserPluginWebView
            progressBar = it.progressBar
        }
        // Order matters: currentUrl must be restored here before onViewCreated calls
        // loadCustomTab, and setUpWebView installs the clients before any load.
        setTitleFromTab()
        restoreCurrentUrl(savedInstanceState)
        restoreNotificationCount(savedInstanceState)
        setUpWebView()
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun onDownloadRequested(url: String, userAgent: String?, contentDisposition: String, mimetype: String, contentLength: Long) {
        // A download callback arriving after the fragment was detached is dropped.
        if (!isAdded) return
        downloadInfo = DownloadInfo(url, userAgent, contentDisposition, mimetype, contentLength)
        // The answer arrives asynchronously in storagePermissionLauncher, which reads downloadInfo
        // set just above.
        storagePermissionLauncher.launch(PermissionUtils.MEDIA_PERMISSIONS)
    }

    /**
     * Created as a property initializer, so the launcher exists from construction on, before any
     * download can need it.
     */
    private val storagePermissionLauncher = PermissionUtils.registerFragmentPermissionLauncher(this@BrowserPluginLaunchFragment) { isGranted ->
        if (isGranted) {
            val downloadInfo = this@BrowserPluginLaunchFragment.downloadInfo
            if (downloadInfo == null) {
                return@registerFragmentPermissionLauncher
            } else {
                val request = DownloadManager.Request(Uri.parse(downloadInfo.url)).apply {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // Derives the file name from URL, Content-Disposition and MIME type; for
                    // example, a URL ending in report.pdf with an empty disposition gives
                    // report.pdf.
                    val fileName = URLUtil.guessFileName(downloadInfo.url, downloadInfo.contentDisposition, downloadInfo.mimetype)
                    setTitle(fileName)
                    setDescription(downloadInfo.contentDisposition)
                    // The file goes into the public Downloads directory under the guessed name,
                    // and the notification stays after completion.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                val dm = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }

        } else {
            ActivityFinder.showSnackbar(activity, view, R.string.permission_storage_not_granted, Snackbar.LENGTH_LONG)
        }
        // Runs after both branches, so a denied request also discards the pending download.
        this@BrowserPluginLaunchFragment.downloadInfo = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the screen resets the manager's helper and hit counts; onSaveInstanceState runs
        // earlier and has already stored the count.
        BrowserPluginManager.getInstance()?.let {
            it.resetPluginHelper()
            it.resetHitCounts()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CURRENT_URL, currentUrl)
        BrowserPluginManager.getInstance()?.let {
            val hitCount = it.getHitCount()
            // Only a positive count is saved; restoreNotificationCount reads a missing key as 0
            // and then leaves the manager alone.
            if (hitCount > 0) {
                outState.putInt(KEY_NOTIFICATION, hitCount)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadCustomTab()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContactOpenEvent) {
        // A JID with no matching contact produces no JavaScript call. Otherwise the presence
        // description is passed twice, as the second and third arguments.
        val jid = event.jid
        val contact = ContactUtils.getContactByUri(jid)
        if (contact != null) {
            val presenceState = com.cisco.jabber.utils.ContactUtils.getPresenceDescription(context, contact.presence)
            val javascriptMethod = "javascript:OnPresenceStateChanged('$jid', '$presenceState' ,'$presenceState');"
            Logger.debug(Logger.LoggerModule.JABBER, BrowserPluginLaunchFragment::class.java, "BrowserPluginPresenceChanged", "Presence Changed, call javascript to notify webView. JID:%s ", jid)
            evaluateJs(javascriptMethod)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LocaleRequestEvent) {
        // A null locale skips the page call but is still logged as "null".
        val locale = LocaleUtils.getLocale(context)
        if (locale != null) {
            val javascriptMethod = "javascript:OnLocaleInfoAvailable('$locale');"
            evaluateJs(javascriptMethod)
        }
        Logger.debug(Logger.LoggerModule.JABBER, BrowserPluginLaunchFragment::class.java, "BrowserPluginGetUserLocaleRequest", "Get Jabber locale, call javascript to notify webView. locale is:%s ", locale?.toString() ?: "null")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(data: TelephonyConversationStateData) {
        // The whole data object is serialized with Gson and passed to the page as one
        // single-quoted string argument.
        val jsonMessage = Gson().toJson(data)
        val javascriptMethod = "javascript:OnTelephonyConversationStateChanged('$jsonMessage');"
        Logger.debug(Logger.LoggerModule.JABBER, BrowserPluginLaunchFragment::class.java, "OnTelephonyConversationStateChanged", "data is:%s ", jsonMessage)
        evaluateJs(javascriptMethod)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: URLTransformCompleteEvent?) {
        event ?: return
        // Ignores transforms of another type, and transforms for a URL other than the one shown
        // now, such as a late reply after the user navigated away.
        if (URLTransformCompleteEvent.TransformType.CUSTOM_TAB != event.transformType || !TextUtils.equals(currentUrl, event.originalUrl)) {
            return
        }
        BrowserPluginManager.getInstance()?.hitTab?.let {
            // Caches the transformed URL on the tab, so a later loadCustomTab for the same tab
            // calls loadViaEdge directly without another transform request.
            if (TextUtils.equals(currentUrl, it.url)) {
                it.transformedPageUrl = event.transformedUrl
            }
        }
        loadViaEdge(event.transformedUrl)
    }

    /**
     * userAgent and contentLength are plain constructor parameters and are not kept as properties.
     */
    private class DownloadInfo(val url: String, userAgent: String?, val contentDisposition: String, val mimetype: String, contentLength: Long)

    // Expires every cookie currently stored for the url
    private fun clearCookies(url: String) {
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(url) ?: return
        /**
         * Splits the header-style cookie string; for example, "a=1; b=2" sets "a=; Max-Age=-1" and
         * "b=; Max-Age=-1" after the trim removes the leading space of " b".
         */
        cookies.split(";").forEach { cookie ->
            val cookieNameValuePair = cookie.split("=")
            if (cookieNameValuePair.isNotEmpty()) {
                cookieManager.setCookie(url, "${cookieNameValuePair[0].trim { it <= ' ' }}=; Max-Age=-1")
            }
        }
        /**
         * Flushes so the expirations are persisted before the following load sends cookies.
         */
        CookieManager.getInstance().flush()
    }

    @SuppressLint("setJavaScriptEnabled", "addJavascriptInterface")
    private fun setUpWebView(): WebView {
        // Matches the 0 to 100 range that WebChromeClient reports in onProgressChanged.
        progressBar.max = 100
        webView.settings.apply {
            javaScriptEnabled = true
            saveFormData = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
        }
        // Page script reaches JSBridge under the name "external".
        webView.addJavascriptInterface(JSBridge(), "external")
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.webViewClient = BrowserWebViewClient()
        // Every download the page starts goes through the permission flow instead of the WebView.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength)
        }
        return webView
    }

    private fun restoreCurrentUrl(savedInstanceState: Bundle?) {
        // A fresh start takes the tab's URL. A recreation uses the saved currentUrl, which after
        // in-page navigation can differ from the tab's URL.
        when (savedInstanceState) {
            null -> {
                BrowserPluginManager.getInstance()?.hitTab?.let {
                    currentUrl = it.url
                }
            }
            else -> {
                currentUrl = savedInstanceState.getString(KEY_CURRENT_URL)
            }
        }
    }

    private fun restoreNotificationCount(savedInstanceState: Bundle?) {
        when (savedInstanceState) {
            null -> {
                return
            }
            else -> {
                val notificationCount = savedInstanceState.getInt(KEY_NOTIFICATION, 0)
                if (notificationCount > 0) {
                    BrowserPluginManager.getInstance()?.setHitCount(notificationCount)
                }
            }
        }
    }

    private fun setTitleFromTab() {
        val hitTab = BrowserPluginManager.getInstance()?.hitTab
        // The tab tooltip is used when non-empty; otherwise the custom_tab string resource becomes
        // the title.
        val title = when {
            hitTab != null && !TextUtils.isEmpty(hitTab.tooltip) -> hitTab.tooltip
            else -> null
        }
        when {
            !TextUtils.isEmpty(title) -> setTitle2(title)
            else -> setTitleRes(R.string.custom_tab)
        }
    }

    private fun evaluateJs(js: String) {
        webView.evaluateJavascript(js, null)
    }

    private fun loadCustomTab() {
        // An empty URL shows a warning toast and loads nothing.
        if (TextUtils.isEmpty(currentUrl)) {
            ToastHelper.makeWarningToastFromResource(JabberApplication.getAppContext(), R.string.invalid_address_format, Toast.LENGTH_SHORT).show()
            return
        }
        var needInitIcon = false
        // Without a hit tab nothing is loaded and no chrome client is set.
        val hitTab = BrowserPluginManager.getInstance()?.hitTab ?: return
        val iconFilePath = hitTab.iconFilePath
        // An icon is needed when no path is stored or a stored .webp file no longer exists. Only
        // then is BrowserChromeClient installed, so progress updates and favicon capture happen
        // only in that case.
        if (TextUtils.isEmpty(iconFilePath) || (iconFilePath.endsWith(".webp") && !File(iconFilePath).exists())) {
            needInitIcon = true
        }
        if (needInitIcon) {
            webView.webChromeClient = BrowserChromeClient(hitTab.url)
        }
        when {
            hitTab.isInternal -> {
                isCustomTabMode = true
                // An empty transformedPageUrl triggers a transform request; the result comes back
                // through the URLTransformCompleteEvent handler, which then calls loadViaEdge.
                when (TextUtils.isEmpty(hitTab.transformedPageUrl)) {
                    true -> {
                        Logger.debug(Logger.LoggerModule.JABBER, this, "loadPage", "Request transform internal url, original url: %s", currentUrl)
                        JcfServiceManager.getInstance().getSystemServiceManager().getSystemServiceFacade().transformUrlForEdge(currentUrl, URLTransformCompleteEvent.TransformType.CUSTOM_TAB)
                    }
                    else -> {
                        loadViaEdge(hitTab.transformedPageUrl)
                    }
                }

            }
            else -> {
                isCustomTabMode = false
                var uri = Uri.parse(currentUrl)
                // A URL with no scheme is given http before loading.
                if (TextUtils.isEmpty(uri.scheme)) {
                    uri = uri.buildUpon().scheme("http").build()
                }
                Logger.debug(Logger.LoggerModule.JABBER, BrowserPluginLaunchFragment::class.java, "loadPage", "customer tab direct load, url:%s ", currentUrl)
                webView.loadUrl(uri.toString())
            }
        }
    }

    private fun loadViaEdge(pageUrl: String) {
        val sysService = JcfServiceManager.getInstance().getSystemServiceManager().getSystemServiceFacade()
        var uri = Uri.parse(pageUrl)
        if (TextUtils.isEmpty(uri.scheme)) {
            uri = uri.buildUpon().scheme("http").build()
        }
        // Recorded before loading so setEdgeCookies can tell which later requests belong to this
        // host.
        edgeHost = uri.host
        // Expires the cookies already stored for this page, so the request carries the freshly
        // built edge headers instead.
        clearCookies(uri.toString())
        sysService.edgeUserAgent?.let { agent ->
            if (agent.isNotEmpty()) {
                // The value is used only when a colon splits it into exactly two parts. For
                // example, "name:Agent/1.0" sets the user agent to "Agent/1.0", while a value with
                // extra colons leaves the agent unchanged.
                val edgeUserAgent = agent.split(":")
                if (edgeUserAgent.size == 2) {
                    webView.settings.userAgentString = edgeUserAgent[1]
                }
            }
        }

        val header = buildEdgeHeaders()
        // When neither a cookie nor a token is available, the page loads without extra headers.
        if (header.isNotEmpty()) {
            webView.loadUrl(uri.toString(), header)
            Logger.debug(Logger.LoggerModule.JABBER, this, "loadViaEdge", "Attached Header")
        } else {
            webView.loadUrl(uri.toString())
        }
        Logger.debug(Logger.LoggerModule.JABBER, this, "loadViaEdge", "customer tab load over edge, url: %s", uri.toString())
    }

    /**
     * loadingUrl is the tab URL at construction time and is compared with later pages to decide
     * whether a favicon belongs to the tab.
     */
    private inner class BrowserChromeClient(private val loadingUrl: String) : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar.progress = newProgress
            // The bar hides at 100 and reappears for any lower value, such as when a new page
            // starts.
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
            }
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap) {
            super.onReceivedIcon(view, icon)
            Logger.debug(Logger.LoggerModule.JABBER, BrowserChromeClient::class.java, "onReceivedIcon", "favicon is received, url length: %s, icon size in bytes: %d, url is %s", loadingUrl.length, icon.byteCount, view.originalUrl)
            // Stores the favicon only when the page's original URL shares a host with the tab URL,
            // so icons from sites reached by navigation are not saved.
            if (isSameHost(loadingUrl, view.originalUrl!!)) {
                BrowserPluginManager.getInstance()?.hitTab?.let {
                    saveFavicon(it, icon)
                }
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            Logger.debug(Logger.LoggerModule.JABBER, BrowserChromeClient::class.java, "onReceivedTitle", "onReceivedTitle is received, title is $title")
        }

        /**
         * Hosts count as the same when either contains the other; for example, mail.example.com
         * and example.com match, while an empty or unparseable host never matches.
         */
        private fun isSameHost(urlInCustomTab: String, urlInWebHistory: String): Boolean {
            if (TextUtils.isEmpty(urlInCustomTab) || TextUtils.isEmpty(urlInWebHistory)) {
                return false
            }
            Logger.debug(Logger.LoggerModule.JABBER, BrowserChromeClient::class.java, "isSameHost", "check two urls if are same host. CustomTab url:%s, webView url:%s", urlInCustomTab, urlInWebHistory)
            val uri1 = parseUri(urlInCustomTab)
            val uri2 = parseUri(urlInWebHistory)
            val host1: CharSequence? = uri1.host
            val host2: CharSequence? = uri2.host
            return when {
                host1.isNullOrEmpty() || host2.isNullOrEmpty() -> {
                    false
                }
                host2.contains(host1) || host1.contains(host2) -> {
                    true
                }
                else -> false
            }
        }

        private fun parseUri(url: String): Uri {
            var uri = Uri.parse(url)
            if (TextUtils.isEmpty(uri.scheme)) {
                uri = Uri.parse("http://$url")
            }
            return uri
        }
    }

    private fun saveFavicon(hitTab: BrowserTabItem, icon: Bitmap) {
        // Bound to the view lifecycle, so the save is cancelled if the view is destroyed. The file
        // is written on the IO dispatcher, and the event is posted back on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            val tabUrl = withContext(Dispatchers.IO) {
                val filePath = BrowserPluginManager.getIconFilePath(hitTab.url)
                // Saves as WEBP at quality 70. The path is stored only on success, which matches
                // the .webp existence check in loadCustomTab.
                val result = FileUtils.saveBitmap(icon, filePath, Bitmap.CompressFormat.WEBP, 70)
                if (result) {
                    hitTab.iconFilePath = filePath
                }
                // Returns the tab URL on success and an empty string on failure; the empty value
                // suppresses the change event below.
                when (result) {
                    true -> hitTab.url
                    else -> ""
                }
            }
            when {
                !TextUtils.isEmpty(tabUrl) -> {
                    val event = BrowserPluginItemChangedEvent(tabUrl)
                    EventBus.getDefault().post(event)
                }
            }
        }
    }

    private inner class BrowserWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Hides the bar even when no BrowserChromeClient was installed to track progress.
            progressBar.visibility = View.GONE
            JcfServiceManager.getInstance().getSystemServiceManager().notifyPageFinished()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
            // Keeps currentUrl on the latest page, so saved state and transform matching follow
            // in-page navigation.
            currentUrl = url
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            Logger.error(Logger.LoggerModule.JABBER, this, "onReceivedError", "request: ${request.url}, Web view receive error: ${error.errorCode}, ${error.description}")
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Logger.warn(Logger.LoggerModule.LIFECYCLE, this, "BrowserPluginLaunchFragment::onReceivedSslError", "url = %s", error.url)
            val urlString = error.url
            // A malformed URL gives an empty server name instead of aborting the decision.
            val serverName = try {
                URL(urlString).host
            } catch (ex: MalformedURLException) {
                Logger.error(Logger.LoggerModule.LIFECYCLE, this, "onReceivedSslError", "MalformedURLException")
                ""
            }
            Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "BrowserPluginLaunchFragment::onReceivedSslError", "serverName = %s", serverName)
            val cert = CertAlertManager.toX509Certificate(error.certificate)
            // The decision is asynchronous; the handler stays pending until the callback proceeds
            // or cancels it.
            CertAlertManager.getInstance().requestDecision(cert, serverName) { accepted ->
                proceedOrCancel(handler, accepted)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            if (url != null && !TextUtils.isEmpty(url.scheme)) {
                val scheme = url.scheme
                // Listed schemes are handed to an ACTION_VIEW intent, and returning true keeps the
                // WebView from loading them, even when launching failed.
                if (EXTERNAL_SCHEMES.contains(scheme)) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, url)
                        // Except for mailto, the intent is limited to this app's own package, so
                        // those links open inside the app.
                        if (scheme != "mailto") {
                            intent.setPackage(requireContext().packageName)
                        }
                        startActivity(intent)
                    } catch (ex: Exception) {
                        val error = getString(R.string.invalid_address_format)
                        ToastHelper.makeWarningToastFromText(context, error, Toast.LENGTH_SHORT).show()
                    }
                    Logger.debug(Logger.LoggerModule.JABBER, this, "shouldOverrideUrlLoading", "load request:${request.url}, cross launched")
                    return true
                }
            }
            // Returning false lets the WebView load every other URL itself.
            return false
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // In custom tab mode each request first passes through setEdgeCookies. Returning null
            // lets the WebView fetch the resource normally.
            if (isCustomTabMode) {
                val transUrl = request.url.toString()
                setEdgeCookies(transUrl)
            }
            return null
        }

        private fun proceedOrCancel(handler: SslErrorHandler, trusted: Boolean) {
            when {
                trusted -> handler.proceed()
                else -> handler.cancel()
            }
        }
    }

    private fun setEdgeCookies(url: String) {
        val host = Uri.parse(url).host
        // Only requests whose host equals edgeHost, ignoring case, are touched; a null edgeHost
        // never matches.
        if (host == null || !host.equals(edgeHost, ignoreCase = true)) return
        val cookieManager = CookieManager.getInstance()
        // Each value of the edge header map is passed to setCookie for the request URL.
        buildEdgeHeaders().values.forEach {
            cookieManager.setCookie(url, it)
        }
        CookieManager.getInstance().flush()
    }

    /**
     * Builds the edge header map from the first edge cookie, as Cookie, and from a bearer token
     * when the credentials have SSO enabled. The map is empty when neither exists.
     */
    private fun buildEdgeHeaders(): MutableMap<String, String> {
        val sysService = JcfServiceManager.getInstance().getSystemServiceManager().getSystemServiceFacade()
        val edgeCookies = sysService.edgeCookies

        val headersMap = HashMap<String, String>()
        if (edgeCookies != null && edgeCookies.size() > 0L) {
            val cookie = edgeCookies[0]
            headersMap["Cookie"] = cookie
        }

        // The same id 1001 is used for the credentials lookup and for the token fetch below.
        val credentials = sysService.getCredentials(1001L)
        if (credentials != null && credentials.isSSOEnabled) {
            SFHelper.getSecureOAuthTokenFromCredentials(1001)?.let { tokenArray ->
                val token = String(tokenArray, Charsets.UTF_8)
                headersMap["Authorization"] = "Bearer $token"
                Logger.debug(Logger.LoggerModule.JABBER, this, "setUpEdgeHeader", "Added token string")
            }
        }
        return headersMap
    }

    /**
     * Back handling: when the WebView has history it steps back one page and reports true;
     * otherwise the base fragment decides.
     */
    override fun isStateSatisfied(): Boolean = when {
        webView.canGoBack() -> {
            webView.goBack()
            true
        }
        else -> super.isStateSatisfied()
    }

    companion object {
        /**
         * Bundle keys used by onSaveInstanceState and by the restore methods called in
         * onCreateView.
         */
        private const val KEY_CURRENT_URL = "current_url"
        private const val KEY_NOTIFICATION = "notification_count"
        /**
         * Matched by exact, case-sensitive comparison with the request scheme in
         * shouldOverrideUrlLoading.
         */
        private val EXTERNAL_SCHEMES = arrayOf("im", "imto", "xmpp", "ciscoim", "ciscochat", "ciscojabber", "ciscotel", "tel", "sip", "clicktocall", "mailto")
    }
}
