/*
 * Shows the diagnostics report as HTML in a WebView and titles the screen after the loaded page.
 * The HTML is fetched from the diagnostic service once and kept in the saved instance state. A
 * recreated activity therefore reloads the same report instead of asking the service for a new
 * one.
 */
package com.cisco.jabber.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

public class DiagnosticsActivity extends BaseJabberActivity {
    private WebView webView;
    private String html;
    /**
     * Bundle key under which the report HTML survives recreation of the activity.
     */
    private static String DATA_KEY = "data_tag";

    /**
     * The report is passed as plain UTF-8 text with a null base URL.
     */
    private void loadHtml() {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setTitle(view.getTitle());
            }
        });
        // A restored report is used first. The service is asked only on a fresh start or when no
        // HTML was saved.
        if (savedInstanceState != null) {
            html = savedInstanceState.getString(DATA_KEY);
        }
        if (html == null) {
            html = SFHelper.getDiagnosticService().getReport().getHtml();
        }
        loadHtml();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, such as links followed inside the report, and
        // leaves the screen only when that history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMAMSaveInstanceState(@NonNull Bundle outState) {
        super.onMAMSaveInstanceState(outState);
        outState.putString(DATA_KEY, html);
    }

    static void start(Context context) {
        context.startActivity(new Intent(context, DiagnosticsActivity.class));

    }
}
