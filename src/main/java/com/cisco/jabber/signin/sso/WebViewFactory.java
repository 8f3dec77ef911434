/*
 * Builds the WebViews used for sign-in, all sharing one base configuration. That base enables
 * JavaScript, turns off caching and form-data saving, enables DOM storage and turns on cookie
 * acceptance. The meeting variant takes the caller's context and reports load state through
 * MeetingWebViewClient. The SSO variant is created on a MutableContextWrapper around the
 * application, so SsoBrowserActivity can later rebase it onto itself. Both variants expose a
 * loader object to page script under the name "HTMLOUT".
 */
package com.cisco.jabber.signin.sso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cisco.jabber.droid.JabberApplication;

import app.ui.IntuneWebView;

/**
 * Factory to create different WebViews.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
class WebViewFactory {
    /**
     * Creates a WebView and sets some common properties (as an IntuneWebView).
     *
     * @param context a context to be passed into the WebView
     * @return a new WebView
     */
    private static WebView newConfiguredWebView(Context context) {
        WebView webView = new IntuneWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every page come from the network, and setSaveFormData(false) keeps
        // typed sign-in data out of the WebView's form store.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setDomStorageEnabled(true);
        // CookieManager is a process-wide singleton, so this turns on cookie acceptance for every
        // WebView in the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(true);

        return webView;
    }

    static WebView createWebViewWithClient(Context context, BaseSsoWebViewClient.LoadStateListener loadStateListener) {
        WebView view = newConfiguredWebView(context);

        // Page script can call the loader as window.HTMLOUT. The meeting loader is given the view
        // itself, unlike the SSO loader.
        view.addJavascriptInterface(new MeetingJSHtmlLoader(view), "HTMLOUT");
        view.setWebViewClient(new MeetingWebViewClient(loadStateListener));

        return view;
    }

    static WebView createSsoWebView(IdpWebViewClient idpWebViewClient) {
        // The MutableContextWrapper is what lets SsoBrowserActivity swap the base context between
        // itself and the application.
        WebView webView = newConfiguredWebView(new MutableContextWrapper(JabberApplication.getApplication()));
        webView.addJavascriptInterface(new JSHtmlLoader(), "HTMLOUT");
        webView.setWebViewClient(idpWebViewClient);
        return webView;
    }
}
