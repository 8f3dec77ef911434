/*
 * Meeting SSO variant of the base client: it reports failures to MeetingSSOBrowser through
 * setWebViewError instead of posting results, turns off favicon interception, and picks its HTML
 * script from the singleton's parse flag. Page load tracking, redirect counting and the
 * certificate prompt come from the base class.
 */
package com.cisco.jabber.signin.sso;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cisco.jabber.signin.sso.HttpAuthDialogProvider;

class MeetingWebViewClient extends BaseSsoWebViewClient {
    MeetingWebViewClient(LoadStateListener loadStateListener) {
        super(loadStateListener);
    }

    @Override
    public String getHtmlParserScript() {
        // While the flag is false the meeting-info script from MeetingJSHtmlLoader is run; while
        // it is true, the base HTMLOUT script is.
        if (!MeetingSSOBrowser.getInstance().isParseMeetingInfoJs()) {
            return MeetingJSHtmlLoader.getParseMeetingInfoJS();
        }
        return super.getHtmlParserScript();
    }

    @Override
    public void onCertificateRejected(String errorDescription, String url) {
        super.onCertificateRejected(errorDescription, url);
        MeetingSSOBrowser.getInstance().setWebViewError(MeetingSSOBrowser.WebError.CERT);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        MeetingSSOBrowser.getInstance().setWebViewError(MeetingSSOBrowser.WebError.UNKNOWN);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
         // Always shows the credentials dialog, unlike the IdP client, which cancels after an
         // AUTHENTICATE error.
         HttpAuthDialogProvider.getInstance().showHttpAuthDialog(view, handler, host, realm, true);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base call starts the user prompt, then the handler is cancelled at once and CERT is
        // reported without waiting for the decision.
        super.onReceivedSslError(view, handler, error);
        handler.cancel();
        MeetingSSOBrowser.getInstance().setWebViewError(MeetingSSOBrowser.WebError.CERT);
    }

    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Meeting SSO pages are loaded without interception
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Meeting SSO pages are loaded without interception
        return null;
    }
}
