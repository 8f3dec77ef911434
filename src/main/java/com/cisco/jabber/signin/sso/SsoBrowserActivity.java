/*
 * Hosts an in-app browser for sign-in pages, with subclasses supplying the WebView and any layout
 * preparation. On creation it builds a custom action bar with a title, a refresh button and a
 * progress bar, then loads the URL passed in the intent. Load-state callbacks swap the progress
 * bar and the refresh button. A broadcast whose action is the concrete class's simple name plus
 * ":finish_activity" closes the activity, running onBeforeFinish first. While the activity lives,
 * the WebView's context wrapper points at it; on destroy it points back at the application.
 */
package com.cisco.jabber.signin.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.compat.ActivityFinder;
import app.compat.ViewUtils;

public abstract class SsoBrowserActivity extends BaseActivity implements View.OnClickListener,
        BaseSsoWebViewClient.LoadStateListener {
    private WebView webView;
    private ImageView refreshButton;
    private ProgressBar progressBar;

    /**
     * Registered in onMAMCreate and unregistered in onMAMDestroy, so it only fires while the
     * activity exists.
     */
    private final BroadcastReceiver finishReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "onReceive", "about to finish activity");
            onBeforeFinish();
            finish();
        }
    };

    public abstract WebView createWebView();

    public abstract void prepareLayout();

    /**
     * Subclass hook that runs just before the finish broadcast closes the activity; the default
     * does nothing.
     */
    protected void onBeforeFinish() {
    }

    private void setupActionBar() {
        // prepareLayout runs before the custom view is set, so a subclass can adjust the action
        // bar first.
        prepareLayout();
        getSupportActionBar().setCustomView(R.layout.ssobrowser_actionbar);

        // These two fields must be assigned before any load starts, because onLoadingStateChanged
        // dereferences both of them.
        refreshButton = (ImageView) ViewUtils.requireViewByIdOrThrow(getSupportActionBar().getCustomView(), R.id.refresh);
        progressBar = (ProgressBar) ViewUtils.requireViewByIdOrThrow(getSupportActionBar().getCustomView(), R.id.loading_progress);

        TextView title = (TextView) ViewUtils.requireViewByIdOrThrow(getSupportActionBar().getCustomView(), R.id.sso_browser_title);

        // show the account type to user when initiating auth
        if (TextUtils.equals(getIntent().getStringExtra("KEY_TYPE"), "AUTH_TYPE_ECM")) {
            title.setText(R.string.account_type_microsoft);
        } else {
            title.setText(R.string.cisco_jabber);
        }

        refreshButton.setOnClickListener(this);
    }

    private void setupWebView() {
        webView = createWebView();

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setNeedInitialFocus(true);
        webView.getSettings().setDomStorageEnabled(true);

        // With no KEY_S_URL string in the extras, nothing is loaded and the WebView stays blank.
        final String url = getIntent().getExtras().getString("KEY_S_URL");
        if (url != null) {
            // Remembered client-certificate choices are cleared first, and the page loads only in
            // the completion callback, so a certificate prompt is not skipped because of an
            // earlier choice.
            WebView.clearClientCertPreferences(() -> loadUrl(url));
        }

        // A WebView built on a MutableContextWrapper (as WebViewFactory.createSsoWebView does) is
        // rebased onto this activity, so it has an activity context while shown.
        Context context = webView.getContext();
        if (context instanceof MutableContextWrapper) {
            ((MutableContextWrapper) context).setBaseContext(this);
        }

        setContentView(webView);
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onLoadingStateChanged(boolean isLoading) {
        // For example, isLoading true shows the spinner and hides refresh, and false does the
        // reverse, so exactly one of the two is visible.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == refreshButton) {
            webView.reload();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // The action bar is set up before the web view because loading can report state changes
        // that need progressBar and refreshButton.
        setupActionBar();
        setupWebView();

        // getClass() returns the runtime subclass, so a subclass named Foo listens for
        // "Foo:finish_activity", and each subclass gets its own finish action.
        ActivityFinder.registerReceiver(SsoBrowserActivity.this,
                finishReceiver,
                new IntentFilter(getClass().getSimpleName() + ":finish_activity"),
                false);
    }

    @Override
    public void onMAMDestroy() {
        // Loading is stopped before the context is swapped, so no pending load keeps using the
        // activity.
        webView.stopLoading();

        // The wrapper's base is reset to the application so the WebView no longer refers to the
        // destroyed activity.
        Context context = webView.getContext();
        if (context instanceof MutableContextWrapper) {
            ((MutableContextWrapper) context).setBaseContext(JabberApplication.getApplication());
        }

        unregisterReceiver(finishReceiver);
        super.onMAMDestroy();
    }
}
