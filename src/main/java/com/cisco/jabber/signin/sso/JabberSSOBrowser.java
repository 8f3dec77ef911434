/*
 * Provides the in-app browser used for single sign-on. The service layer drives it through
 * NavigateTo, Show, Hide and the listener methods, and page results come back through
 * postHtmlResult or handleHtmlResult to be reported as navigation results. One lazily created
 * instance holds a single WebView with its client, the last URL and host, a hidden flag, a show
 * counter and the current WebError, which callers update through setWebError. When
 * shouldUseExternalBrowser is true, navigation goes to SSOActivity's external browser and Show and
 * Hide only log. clearSessionData clears the WebView cache, then stored HTTP auth credentials and
 * cookies.
 */
package com.cisco.jabber.signin.sso;

import static com.cisco.jabber.utils.Logger.LoggerModule.LIFECYCLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.BrowserListener;
import com.cisco.jabber.jcf.systemservicemodule.NavigationResult;
import com.cisco.jabber.jcf.systemservicemodule.SSOBrowser;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceAuthenticatorIds;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.ServiceUtils;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ElapsedTimer;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

import app.lifecycle.DialogController;
import com.cisco.jabber.signin.sso.StringValue;

public class JabberSSOBrowser extends SSOBrowser
{
    @SuppressLint("StaticFieldLeak")
    private static JabberSSOBrowser instance;

    private String url;
    /**
     * Host of the last non-empty URL passed to NavigateTo. It starts empty, keeps its old value
     * when an empty URL is given, and can become null for a URL without a host.
     */
    private String host = "";

    /**
     * Bound to the looper of the thread that first calls getInstance; postHtmlResult runs results
     * on that thread.
     */
    private final Handler handler;
    private boolean hidden;
    /**
     * Counts Show calls. It is reset to 0 when the cache is cleared and to 1 when the limit in
     * Show is reached.
     */
    private int showCount;
    private WebError webError;
    private WebView webView;
    private IdpWebViewClient webViewClient;

    public static boolean enabled = false;

    interface SsoCallback
    {
        void onComplete();
    }

    private JabberSSOBrowser()
    {
        this.handler = new Handler();
        this.hidden = false;
        this.showCount = 0;
        this.webError = WebError.NONE;
    }

    /**
     * Clears the cache by loading about:blank through a temporary client whose onPageFinished
     * restores the SSO client and only then calls back. With no WebView the callback runs at once,
     * and showCount is reset on both paths.
     */
    private void clearWebViewCache(final SsoCallback ssoCallback)
    {
        Logger.debug(LIFECYCLE, this, "cleanWebViewCache", null);
        showCount = 0;
        if (webView != null)
        {
            webView.clearSslPreferences();
            // Flag set to true will clear cache including resource, like image. This will be slow.
            webView.clearCache(true);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Restore the SSO client once the blank page has loaded
                    super.onPageFinished(view, url);
                    webView.setWebViewClient(webViewClient);
                    if (ssoCallback != null) ssoCallback.onComplete();
                }
            });
            webView.loadUrl("about:blank");
        }
        else
        {
            if (ssoCallback != null) ssoCallback.onComplete();
        }
    }

    /**
     * Cookies and HTTP auth credentials are always cleared, and the caller's callback receives the
     * removeAllCookies result. The WebView cache is cleared first only when the instance already
     * exists, so this call never creates one.
     */
    public static void clearSessionData(final ValueCallback<Boolean> callback)
    {
        final SsoCallback ssoCallback = () -> clearWebViewCredentials(callback);

        if (isInstanceCreated())
        {
            // clear sso cookie and cache
            getInstance().clearWebViewCache(ssoCallback);
        }
        else
        {
            ssoCallback.onComplete();
        }
    }

    public static JabberSSOBrowser getInstance()
    {
        if (instance == null)
        {
            instance = new JabberSSOBrowser();
        }
        return instance;
    }

    public static boolean isExternalBrowserForced()
    {
        return ServiceUtils.getImpLifeCycle().isExternalBrowserAllowed();
    }


    /**
     * True when the lifecycle allows an external browser, or on a WebEx server configured to force
     * one; isExternalBrowserForced checks only the first condition.
     */
    public static boolean shouldUseExternalBrowser()
    {
        return ServiceUtils.getImpLifeCycle().isExternalBrowserAllowed() ||
            (ServiceUtils.getSystemConfigDelegate().isWebExServer() && ServiceUtils.getSystemConfigDelegate().isExternalBrowserForced());
    }

    public static boolean isInstanceCreated()
    {
        return instance != null;
    }

    private static void clearWebViewCredentials(ValueCallback callback)
    {
        // clear stored HTTP auth credentials
        WebViewDatabase webviewDatabase = WebViewDatabase.getInstance(JabberApplication.getApplication());
        webviewDatabase.clearHttpAuthUsernamePassword();
        // remove cookies
        CookieManager.getInstance().removeAllCookies(callback);
    }

    // Drops the current WebView and client and creates fresh ones
    private void resetWebView()
    {
        Logger.debug(LIFECYCLE, this, "reset", "reset webview and webviewclient");
        if (webView != null)
        {
            // The old view is blanked before it is dropped, so it no longer holds the previous
            // page.
            webView.loadUrl("about:blank");
        }
        webView = null;
        webViewClient = null;
        // Builds the replacement view and client at once so callers can use webViewClient right
        // after.
        getWebView();
    }

    @Override
    public void Hide(@Nullable SystemServiceAuthenticatorIds systemServiceAuthenticatorIds)
    {
        // Set before acting. JabberSSOBrowserActivity reads this flag on destroy to decide whether
        // to cancel sign-on.
        hidden = true;
        if (DialogController.getInstance().hasEvent("show_jabber_webview_activity"))
        {
            // A pending show_jabber_webview_activity event shows the WebView activity instead of
            // closing it.
            DialogController.getInstance().showWebViewActivity();
        }
        else
        {
            if (shouldUseExternalBrowser())
            {
                Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "Hide", "force use external browser, do not Hide");
            }
            else
            {
                Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "Hide", "about to finish the webView activity");
                // The broadcast is limited to the app's package and named after the activity
                // class, which closes the in-app SSO page.
                final Intent intent = new Intent(JabberSSOBrowserActivity.class.getSimpleName() + ":finish_activity");
                intent.setPackage("com.cisco.im.intune");
                JabberApplication.getApplication().getApplicationContext().sendBroadcast(intent);
            }
        }
    }

    // System library functions
    @Override
    public void NavigateTo(@NonNull String url, @Nullable SystemServiceAuthenticatorIds systemServiceAuthenticatorIds)
    {
        Logger.debug(LIFECYCLE, this, "NavigateTo", "url length = %s", url.length());
        this.url = url;
        if (!TextUtils.isEmpty(this.url))
        {
            host = Uri.parse(this.url).getHost();
        }
        if (shouldUseExternalBrowser())
        {
            SSOActivity.openSsoInBrowser(url, isExternalBrowserForced());
        }
        else
        {
            ElapsedTimer.getInstance().start("PERFORMANCE METRICS LOAD PAGE");
            setWebError(WebError.NONE);

            // The order matters: the current view stops and its client's pending count is reset
            // before resetWebView replaces both, and getWebView then returns the new view to load
            // into. webViewClient is non-null here because the preceding getWebView call created
            // it if needed.
            getWebView().stopLoading();
            webViewClient.resetPendingLoadCount();
            resetWebView();
            getWebView().loadUrl(this.url);
            Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "NavigateTo", "load url length = %s", this.url.length());
        }
    }

    @Override
    public void RegisterListener(@NonNull BrowserListener arg0)
    {
        Logger.debug(LIFECYCLE, this, "RegisterListener", "arg0=%s", arg0.toString());
        SFHelper.setBrowserListener(arg0);
    }

    @Override
    public void Show(@Nullable SystemServiceAuthenticatorIds systemServiceAuthenticatorIds)
    {
        hidden = false;
        showCount += 1;
        setWebError(WebError.NONE);
        if (shouldUseExternalBrowser())
        {
            Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "Show", "force use external browser, do not show");
        }
        else
        {
            Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "Show", "show webView activity");
            final Activity currentActivity = JabberApplication.getCurrentActivity();

            // after 5 shows, clear cookies and reopen the authenticator instead
            if (showCount < 5 && JabberUtils.isJabberActive() && currentActivity != null)
            {
                Navigator.showJabberSso(currentActivity, null, systemServiceAuthenticatorIds);
            }
            else
            {
                showCount = 1;
                CookieManager.getInstance().removeAllCookies(null);
                getWebView().loadUrl("about:blank");

                DialogController.getInstance().openAuthenticator(this.url, systemServiceAuthenticatorIds);
            }
        }
    }

    @Override
    public void UnregisterListener()
    {
        Logger.debug(LIFECYCLE, this, "UnregisterListener", null);
        SFHelper.setBrowserListener(null);
    }

    /**
     * Builds the view and its client together, so webViewClient is set whenever webView is.
     */
    WebView getWebView()
    {
        if (webView == null)
        {
            webViewClient = new IdpWebViewClient();
            webView = WebViewFactory.createSsoWebView(webViewClient);
            webView.setId(R.id.jabber_sso_webView);
        }
        return webView;
    }

    /**
     * Calls getWebView first so that a client exists to return.
     */
    BaseSsoWebViewClient getWebViewController()
    {
        getWebView();
        return webViewClient;
    }

    public WebError getWebError()
    {
        return webError;
    }

    String getUrlHost()
    {
        return host;
    }

    /**
     * Runs on the handler's thread; the URL is wrapped in a StringValue there.
     */
    void postHtmlResult(StringValue html, String url)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                handleHtmlResult(html, new StringValue(url));
            }
        });
    }

    /**
     * Once signed in with an established SSO session, the result is reported as success directly
     * and any recorded webError is ignored; otherwise postResultToJCF maps it. A null URL or no
     * registered listener drops the result, and the listener is the one set through
     * RegisterListener.
     */
    void handleHtmlResult(StringValue html, StringValue returnedUrl)
    {
        if (returnedUrl == null)
        {
            Logger.warn(LoggerModule.LIFECYCLE, this, "handleHtmlResult", "url is NULL");
            return;
        }

        Logger.debug(LIFECYCLE, this, "handleHtmlResult", "url");

        BrowserListener browserListener = SFHelper.getBrowserListener();
        if (browserListener == null)
        {
            return;
        }
        LifeCycleManager lifeCycleManager = JcfServiceManager.getInstance().getLifeCycleManager();

        if (lifeCycleManager.isSignedIn() && lifeCycleManager.getSSOSessionState() == SingleSignOnSessionState.ESTABLISHED)
        {
            Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "handleHtmlResult", "Signed in and SSO session established");

            byte[] bUri = returnedUrl.toBytes();
            byte[] bHtml = html.toBytes();
            SFHelper.secureOnNavigationCompleted(NavigationResult.Success, bUri, bUri.length, bHtml, bHtml.length);
            StringValue.wipe(bUri);
            StringValue.wipe(bHtml);
        }
        else
        {
            // normal process path
            postResultToJCF(html, returnedUrl);
        }
    }

    boolean isHidden()
    {
        return hidden;
    }

    /**
     * The variable html carries the URL's bytes and bodyHTML the page's, matching the
     * URL-then-page argument order used in handleHtmlResult. An error-page URL overrides webError
     * with UNKNOWN, and the value stays until setWebError, Show or NavigateTo sets NONE. For
     * example, a URL containing ssosp/error?id=7 while webError is NONE is reported as
     * UnknownError.
     */
    void postResultToJCF(final StringValue bodyValue, final StringValue urlValue)
    {
        Logger.debug(LIFECYCLE, JabberSSOBrowser.class, "postResultToJCF", "postResultToJCF,webViewError:%s", webError);

        byte[] bodyHTML = bodyValue.toBytes();
        byte[] html = urlValue.toBytes();

        // an SSO error page counts as an unknown error
        String url = urlValue.getString();
        if (url.contains("ssosp/error?id="))
        {
            webError = WebError.UNKNOWN;
        }

        switch (webError)
        {
            case NONE:
                SFHelper.secureOnNavigationCompleted(NavigationResult.Success, html, html.length, bodyHTML, bodyHTML.length);
                break;
            case CERT:
                SFHelper.secureOnNavigationCompleted(NavigationResult.FailedWithCertError, html, html.length, bodyHTML, bodyHTML.length);
                break;
            case AUTHENTICATE:
                // AUTHENTICATE cancels sign-on instead of reporting a navigation result.
                JcfServiceManager.getInstance().getLifeCycleManager().cancelSingleSignOn();
                break;
            case ERROR4XX:
                SFHelper.secureOnNavigationCompleted(NavigationResult.FailedWith4xx, html, html.length, bodyHTML, bodyHTML.length);
                break;
            case ERROR5XX:
                SFHelper.secureOnNavigationCompleted(NavigationResult.FailedWith5xx, html, html.length, bodyHTML, bodyHTML.length);
                break;
            case UNKNOWN:
            default:
                SFHelper.secureOnNavigationCompleted(NavigationResult.UnknownError, html, html.length, bodyHTML, bodyHTML.length);
                break;
        }

        // Both arrays are wiped after every branch, including AUTHENTICATE, where they were not
        // passed on.
        StringValue.wipe(bodyHTML);
        StringValue.wipe(html);
    }

    public void setWebError(WebError error)
    {
        Logger.debug(LIFECYCLE, this, "setWebViewError", "error = %s", error);
        this.webError = error;
    }

    /**
     * Show and NavigateTo set NONE; in postResultToJCF each other value selects a
     * NavigationResult, except AUTHENTICATE, which cancels sign-on.
     */
    public enum WebError
    {
        NONE,
        CERT,
        AUTHENTICATE,
        UNKNOWN,
        ERROR4XX,
        ERROR5XX
    }
}
