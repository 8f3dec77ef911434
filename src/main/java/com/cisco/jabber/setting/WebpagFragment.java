/*
 * Reads every setting from the arguments bundle built by createArguments: the title in onCreate
 * and onCreateView, and the URL and loading flag in onViewCreated. Each view gets a new WebView
 * with JavaScript and DOM storage on. A client ends the loading indicator when a page finishes.
 * After recreation, the page comes back from the state saved in onSaveInstanceState rather than
 * being loaded again. The WebView is destroyed with the view.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.im.intune.R;

/**
 * Shows one web page (help, policy, profile pages) in a WebView. Links stay inside the page. The
 * arguments come from createArguments: the URL, the title resource (0 for none) and whether a
 * loading indicator covers the page until it has loaded.
 */
public class WebpagFragment extends BaseSettingFragment {
    private static final String ARG_URL = "webpage_url";
    private static final String ARG_TITLE = "webpage_title";
    private static final String ARG_SHOW_LOADING = "webpage_show_loading";

    private WebView webView;

    public static Bundle createArguments(String url, int titleResId) {
        // The two-argument form never shows the loading indicator.
        return createArguments(url, titleResId, false);
    }

    public static Bundle createArguments(String url, int titleResId, boolean showLoading) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        bundle.putInt(ARG_TITLE, titleResId);
        bundle.putBoolean(ARG_SHOW_LOADING, showLoading);
        return bundle;
    }

    private int getTitleResId() {
        Bundle args = getArguments();
        // Missing arguments count as "no title" rather than failing.
        return args == null ? 0 : args.getInt(ARG_TITLE, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a title the host keeps its own.
        hasOwnTitle = getTitleResId() == 0;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting a WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The check lets hideLoading run only while an indicator is showing, for example
                // when the loading flag was false or the page finished twice.
                if (isLoading()) {
                    hideLoading();
                }
            }
        });
        if (getTitleResId() != 0) {
            setTitleRes(getTitleResId());
        }
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String url = args == null ? null : args.getString(ARG_URL);
        if (savedInstanceState != null) {
            // Restoring state skips loadUrl and the loading indicator, because the saved state
            // already holds the page.
            webView.restoreState(savedInstanceState);
        } else if (url != null && !url.isEmpty()) {
            if (args.getBoolean(ARG_SHOW_LOADING, false)) {
                showLoading(R.string.chat_loading);
            }
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView is null once onDestroyView has run, so nothing is saved after that.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            // Cleared after destroy, so the null checks in onSaveInstanceState and here see that
            // no WebView is left.
            webView = null;
        }
        super.onDestroyView();
    }
}
