/*
 * Shared WebView client for the SSO browsers: it tracks page loads to report a loading flag to an
 * optional listener, runs an HTML-reading script once loading settles, answers favicon requests
 * with an empty image, and sends TLS certificate errors to the user for a decision. onPageStarted
 * raises the pending load count to at least one and reports loading; onPageFinished lowers it and,
 * at zero, reports idle and loads the parser script into the same view. Subclasses override
 * getHtmlParserScript and onCertificateRejected, and can read redirectCount, which
 * shouldOverrideUrlLoading raises on each navigation it sees.
 */
package com.cisco.jabber.signin.sso;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.jabber.app.cert.CertAlertManager;
import com.cisco.jabber.utils.ElapsedTimer;
import com.cisco.jabber.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

abstract class BaseSsoWebViewClient extends WebViewClient {
    /**
     * Told true when a page starts loading and false when the pending load count drops back to
     * zero.
     */
    interface LoadStateListener {
        void onLoadingStateChanged(boolean loading);
    }

    /**
     * Page loads still in flight; onPageStarted raises it to at least 1 and onPageFinished lowers
     * it, so overlapping starts do not stack up.
     */
    private int pendingLoadCount = 0;
    /**
     * Holds the first view seen in onPageFinished; later finishes do not replace it.
     */
    private WebView webView;
    /**
     * Package-visible so subclasses can read how many navigations have passed through
     * shouldOverrideUrlLoading.
     */
    int redirectCount = 0;
    private LoadStateListener loadStateListener;

    BaseSsoWebViewClient(LoadStateListener loadStateListener) {
        this.loadStateListener = loadStateListener;
    }

    void clearLoadStateListener() {
        loadStateListener = null;
    }

    void setLoadStateListener(LoadStateListener loadStateListener) {
        this.loadStateListener = loadStateListener;
    }

    /**
     * Sets the in-flight count back to zero; the next onPageStarted raises it to 1 again.
     */
    void resetPendingLoadCount() {
        pendingLoadCount = 0;
    }

    /**
     * JavaScript URL that reads the whole document's HTML and passes it, with the current
     * location, to processHTML on the page object named HTMLOUT; onPageFinished runs it once no
     * loads are pending.
     */
    public String getHtmlParserScript() {
        return "javascript: var wholeBody = document.documentElement.innerHTML; HTMLOUT.processHTML(wholeBody,window.location.href); ";
    }

    /**
     * Called after the user rejects a certificate and before the SSL handler is cancelled; it is
     * empty here, so each subclass chooses the reaction.
     */
    public void onCertificateRejected(String errorDescription, String failingUrl) {

    }

    /**
     * The URL is lowercased first, so any URL containing /favicon.ico after lowercasing gets a PNG
     * response with no data; every other URL returns null and the WebView loads it normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Answer favicon requests with an empty image
        if (url.toLowerCase(Locale.getDefault()).contains("/favicon.ico")) {
            try {
                // A response with null encoding and null stream gives the page an empty icon with
                // no network fetch; if building it throws, the method falls through and returns
                // null.
                return new WebResourceResponse("image/png", null, null);
            } catch (Exception e) {
                Logger.error(Logger.LoggerModule.LIFECYCLE, this,
                        "shouldInterceptRequest", e.toString());
            }
        }

        return null;
    }

    /**
     * Request-based variant: only non-main-frame requests whose path contains /favicon.ico,
     * matched case-sensitively here, are stubbed; a main-frame navigation to a favicon loads
     * normally.
     */
    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Answer sub-resource favicon requests with an empty image
        if (!request.isForMainFrame() && request.getUrl().getPath().contains("/favicon.ico")) {
            try {
                return new WebResourceResponse("image/png", null, null);
            } catch (Exception e) {
                Logger.error(Logger.LoggerModule.LIFECYCLE, this,
                        "shouldInterceptRequest", e.toString());
            }
        }

        return null;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this,
                "onLoadResource", "url: " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this,
                "onPageFinished", "url length = %s, count = %s", url.length(), pendingLoadCount);
        // Captures the view on the first finished page only.
        if (webView == null) {
            webView = view;
        }

        // Blank-page loads leave the counter and listener untouched, so finishing about:blank
        // neither ends the loading state nor runs the parser script.
        if ("about:blank".equalsIgnoreCase(url)) {
            return;
        }

        // The loading state is cleared only when the last pending page load finishes
        pendingLoadCount--;
        if (pendingLoadCount == 0) {
            if (loadStateListener != null) {
                loadStateListener.onLoadingStateChanged(false);
            }
        }
        // Runs after the listener has heard that loading stopped; a javascript: URL is evaluated
        // in the current page instead of replacing it.
        if (pendingLoadCount == 0) {
            // Hand the page HTML to the JavaScript interface for parsing
            view.loadUrl(getHtmlParserScript());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Math.max keeps a second start before any finish at 1, so one finish ends the loading
        // state; a count of -1 left by an unmatched finish is lifted back to 1.
        pendingLoadCount = Math.max(pendingLoadCount, 1);
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this,
                "onPageStarted", "url length = %s, count = %s", url.length(), pendingLoadCount);

        // PERFORMANCE METRICS
        ElapsedTimer.getInstance().start("PERFORMANCE METRICS LOAD PAGE");

        if (loadStateListener != null) {
            loadStateListener.onLoadingStateChanged(true);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(Logger.LoggerModule.LIFECYCLE, this,
                "onReceivedError", " errorCode = %s\uff0c description = %s, failingUrl = %s", errorCode, description, failingUrl);
        // Stops the rest of the load after a page error; subclasses add their own reporting after
        // calling this.
        view.stopLoading();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Only logs; it neither proceeds nor cancels the handler, so subclasses decide how to
        // answer it.
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this,
                "onReceivedHttpAuthRequest", "handler = %s, host = %s, realm = %s", handler, host, realm);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Logger.warning(Logger.LoggerModule.LIFECYCLE, this,
                "onReceivedSslError", "primaryError: " + error.getPrimaryError() + ", url = " + error.getUrl());
        String url = error.getUrl();
        // Stays empty when the failing URL cannot be parsed, and the empty name is still passed to
        // the certificate prompt.
        String serverName = "";
        try {
            serverName = (new URL(url)).getHost();
        } catch (MalformedURLException e) {
            Logger.error(Logger.LoggerModule.LIFECYCLE, this,
                    "onReceivedSslError",
                    "MalformedURLException");
        }
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this,
                "onReceivedSslError", "serverName = %s", serverName);

        // Let the user decide whether the certificate is accepted
        CertAlertManager.getInstance().requestDecision(
                CertAlertManager.toX509Certificate(error.getCertificate()),
                serverName,
                accept -> {
                    Logger.debug(Logger.LoggerModule.LIFECYCLE, this,
                            "VerifyCertifationFromSSOCallback:onResult", "result: " + accept);
                    // The decision arrives later through this callback: acceptance lets the load
                    // proceed, while rejection first reports through onCertificateRejected and
                    // then cancels the handler.
                    if (accept) {
                        handler.proceed();
                    } else {
                        onCertificateRejected("Canceling SSL Connection", url);
                        handler.cancel();
                    }
                });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Counts every navigation offered here; returning false lets the WebView load the URL
        // itself.
        redirectCount++;
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "shouldOverrideUrlLoading",
                "url length = %s, count = %s, redirect times: %d", url.length(), pendingLoadCount, redirectCount);
        return false;
    }
}
