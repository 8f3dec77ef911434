/*
 * Process-wide singleton that holds the WebViews used for meeting SSO: the current view, which
 * clearWebViewCache acts on, and a background view created on demand to refresh the session ticket
 * without UI. refreshSessionTicketInBackground creates the background view when missing, which
 * also makes it current, and loads the feature set's federated SSO URL into it;
 * refreshSessionTicketInForeground opens the SSO screen with the same URL instead. A parse flag,
 * read by the meeting client, picks which HTML script runs after page loads.
 */
package com.cisco.jabber.signin.sso;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.utils.Logger;

public class MeetingSSOBrowser {

    /**
     * Error categories that meeting clients pass to setWebViewError.
     */
    enum WebError {
        NONE,
        CERT,
        AUTHENTICATE,
        UNKNOWN,
        ERROR4XX,
        ERROR5XX
    }

    @SuppressLint({"StaticFieldLeak"})
    private static MeetingSSOBrowser INSTANCE = new MeetingSSOBrowser();

    /**
     * View that clearWebViewCache acts on; set by the activity's createWebView or by promoting the
     * background view.
     */
    private WebView webView;
    private WebView backgroundWebView;
    /**
     * Starts as true; MeetingWebViewClient uses the meeting-info script only while this is false.
     */
    private boolean parseMeetingInfoJs = true;

    public static MeetingSSOBrowser getInstance() {
        return INSTANCE;
    }

    private MeetingSSOBrowser() {
        // No Op
    }

    public void clearWebViewCache() {
        Logger.debug(Logger.LoggerModule.MEETING, this, "clearWebViewCache",
                null);
        // With no current view nothing is cleared, cookies and saved HTTP auth credentials
        // included.
        if (webView != null) {
            webView.clearSslPreferences();
            webView.clearCache(true);
            WebViewDatabase.getInstance(JabberApplication.getApplication()).clearHttpAuthUsernamePassword();
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    public void initBackgroundWebView() {
        if (backgroundWebView == null) {
            // init background webview
            backgroundWebView = WebViewFactory.createWebViewWithClient(JabberApplication.getApplication(), null);
            setWebView(backgroundWebView);
        }
    }

    void setWebView(WebView webView) {
        this.webView = webView;
    }

    WebView getWebView() {
        return webView;
    }

    void setWebViewError(WebError webViewError) {
        Logger.debug(Logger.LoggerModule.MEETING, this, "setWebViewError",
                "error = %s", webViewError);
        // The error value is only logged; every category leads to the same OAuth token error
        // handling on the meeting feature set.
        MeetingFeatureSet federatedMeetingProvider =
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet();
        federatedMeetingProvider.handleOAuthTokenError();
    }

    boolean isParseMeetingInfoJs() {
        return parseMeetingInfoJs;
    }

    void setParseMeetingInfoJs(boolean parseMeetingInfoJs) {
        this.parseMeetingInfoJs = parseMeetingInfoJs;
    }

    /**
     * Makes the background view current again; if it was never created, the current view becomes
     * null.
     */
    void promoteBackgroundWebView() {
        webView = backgroundWebView;
    }

    boolean isBackgroundWebViewCurrent() {
        return webView == backgroundWebView;
    }

    public void refreshSessionTicketInBackground(String siteUrl) {
        if (backgroundWebView == null) {
            Logger.debug(Logger.LoggerModule.MEETING, this, "refreshSessionTicketInBackground",
                    "initiate background webview siteUrl = %s", siteUrl);
            initBackgroundWebView();
        }

        Logger.debug(Logger.LoggerModule.MEETING, this, "refreshSessionTicketInBackground",
                "siteUrl = %s", siteUrl);
        // siteUrl is only logged; the address loaded comes from the feature set.
        backgroundWebView.loadUrl(
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getFederatedSsoUrl());
    }

    public void refreshSessionTicketInForeground() {
        String siteUrl = JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().getSiteUrl();
        Logger.debug(Logger.LoggerModule.MEETING, this, "refreshSessionTicketInForeground",
                "siteUrl = %s", siteUrl);
        // Open the meeting SSO activity to refresh the session ticket
        Navigator.showMeetingSso(
                JabberApplication.getApplication(),
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().getFederatedSsoUrl());
    }
}
