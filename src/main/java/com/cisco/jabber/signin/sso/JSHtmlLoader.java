/*
 * @JavascriptInterface lets page scripts call processHTML, and @Keep stops code shrinking from
 * removing or renaming the class. WebView calls such methods on its own background thread, not the
 * main thread.
 */
package com.cisco.jabber.signin.sso;

import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

/**
 * The object the sign-on page reaches as "HTMLOUT" (see BaseSsoWebViewClient.getHtmlParserScript):
 * it receives the page's HTML and URL once a page has loaded and passes them to JabberSSOBrowser.
 */
@Keep
class JSHtmlLoader {
    @JavascriptInterface
    public void processHTML(String bodyHTML, String url) {
        // StringValue turns a null body into an empty string. The URL is passed on unchanged.
        JabberSSOBrowser.getInstance().postHtmlResult(new StringValue(bodyHTML), url);
    }
}
