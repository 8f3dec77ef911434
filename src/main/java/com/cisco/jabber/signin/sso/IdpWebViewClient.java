/*
 * WebView client for identity-provider sign-in that reports failures to the JabberSSOBrowser
 * singleton: each error path sets a WebError category and, for page, certificate and main-frame
 * HTTP errors, posts the description and URL through postResultToJCF. It is built with no
 * load-state listener. A WebError already set to AUTHENTICATE or CERT makes later HTTP-auth and
 * SSL-error callbacks cancel at once. Client-certificate requests are settled by comparing the
 * request host with the browser's host and by the redirect count kept in the base class.
 */
package com.cisco.jabber.signin.sso;

import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.signin.sso.HttpAuthDialogProvider;
import com.cisco.jabber.signin.sso.StringValue;

class IdpWebViewClient extends BaseSsoWebViewClient {

    IdpWebViewClient() {
        super(null);
    }

    @Override
    public void onCertificateRejected(String errorDescription, String failingUrl) {
        // Records CERT before posting, so any later onReceivedSslError cancels at once without
        // asking again.
        JabberSSOBrowser.getInstance().setWebError(JabberSSOBrowser.WebError.CERT);
        JabberSSOBrowser.getInstance().postResultToJCF(
                new StringValue(errorDescription), new StringValue(failingUrl));
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        String host2 = JabberSSOBrowser.getInstance().getUrlHost();
        Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onReceivedClientCertRequest",
                "webview host: %s, client cert host: %s", host2, request.getHost());
        String certHost = request.getHost();
        // When the request host equals the browser's URL host, ignoring case, and the phone config
        // reports edge-only, the request is ignored.
        if (request.getHost().equalsIgnoreCase(host2)
                && JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isCiscoEdgeOnly()) {
            // ignore the certificate request of all TLS requests from MRA during SSO
            Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onReceivedClientCertRequest",
                    "ignore client certificate for tls request of MRA");
            request.ignore();
        } else {
            // Requests are ignored by default, unless the certificate host contains the listed
            // substring.
            boolean ignore = true;
            // exceptional host for certificate request
            if (!TextUtils.isEmpty(certHost) && certHost.contains("acmecorp")) {
                ignore = false;
            }
            // A certificate is loaded once at least one navigation went through
            // shouldOverrideUrlLoading or the host matched the exception; a request on the first
            // page, with no redirect and no match, is cancelled.
            if (redirectCount > 0 || !ignore) {
                Logger.info(Logger.LoggerModule.LIFECYCLE, getClass(), "onReceivedClientCertRequest",
                        "execute client certificate for HTTP request of IdP, is in exception list: " + !ignore);
                LoadCertTask.loadForRequest(request);
            } else {
                request.cancel();
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The base call stops loading first; then the error is recorded as UNKNOWN and posted with
        // the description and failing URL.
        super.onReceivedError(view, errorCode, description, failingUrl);
        JabberSSOBrowser.getInstance().setWebError(JabberSSOBrowser.WebError.UNKNOWN);
        JabberSSOBrowser.getInstance().postResultToJCF(
                new StringValue(description), new StringValue(failingUrl));
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
        // After an AUTHENTICATE error the challenge is cancelled, not shown again in the
        // credentials dialog.
        if (JabberSSOBrowser.getInstance().getWebError() == JabberSSOBrowser.WebError.AUTHENTICATE) {
            handler.cancel();
        } else {
            HttpAuthDialogProvider.getInstance().showHttpAuthDialog(view, handler, host, realm, false);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only main-frame failures are reported; errors for sub-resources are skipped.
        if (request.isForMainFrame()) {
            int statusCode = errorResponse.getStatusCode();
            Logger.error(Logger.LoggerModule.LIFECYCLE, getClass(), "onReceivedHttpError",
                    "http response code = %s,request URL = %s, errorResponse = %s", statusCode, request.getUrl(), errorResponse.getReasonPhrase());
            // 401 returns without setting an error or posting; otherwise 404 gives ERROR4XX, 503
            // gives ERROR5XX, and a code such as 302 or 600 gives UNKNOWN before the reason phrase
            // and URL are posted.
            if (statusCode == 401) {
                return;
            }else if (statusCode >= 400 && statusCode < 500) {
                JabberSSOBrowser.getInstance().setWebError(JabberSSOBrowser.WebError.ERROR4XX);
            } else if (statusCode >= 500 && statusCode < 600) {
                JabberSSOBrowser.getInstance().setWebError(JabberSSOBrowser.WebError.ERROR5XX);
            } else {
                JabberSSOBrowser.getInstance().setWebError(JabberSSOBrowser.WebError.UNKNOWN);
            }
            JabberSSOBrowser.getInstance().postResultToJCF(new StringValue(errorResponse.getReasonPhrase()), new StringValue(request.getUrl().toString()));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Once a certificate was rejected, further SSL errors are cancelled without a prompt;
        // otherwise the base class asks the user.
        if (JabberSSOBrowser.getInstance().getWebError() == JabberSSOBrowser.WebError.CERT) {
            Logger.warning(Logger.LoggerModule.LIFECYCLE, this,
                    "onReceivedSslError", "WebError.CERT,url = %s", error.getUrl());
            handler.cancel();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
