/*
 * Shows a bot card's HTML in a WebView, runs the card script after the page loads and returns the
 * first action reported through BotLoader as an activity result. Startup reads the HTML, the
 * script and the auto-run flag from the launching intent, then sets up the progress bar, the
 * WebView and the background in that order. The script only takes effect because onPageFinished
 * evaluates it. The returned BotMessage is stored under BotJSLoader.ACTION with RESULT_OK, and the
 * activity then finishes, optionally after a short loading state.
 */
package com.cisco.jabber.im.robot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.cisco.im.intune.R;

import app.startup.DynamicUIUtil;
import app.startup.HalfDisplayActivity;

/**
 * activity that show card detail( bot messages )
 */
@SuppressLint("Registered")
public class BotMsgDetailActivity extends HalfDisplayActivity implements BotJSLoader.OnBotMessageListener
{
  /**
   * When true, the progress bar is hidden from the start and the tablet background is skipped.
   */
  private boolean autoRunScript;
  private String html;
  private String script;
  private ProgressBar progressBar;
  private WebView webView;

  /**
   * Missing string extras stay null, and the flag defaults to false.
   */
  private void readIntentExtras()
  {
    Intent intent = this.getIntent();

    html = intent.getStringExtra("HTML");
    script = intent.getStringExtra("SCRIPT");
    autoRunScript = intent.getBooleanExtra("Auto_Run_Script", false);
  }

  private void initProgressBar()
  {
    progressBar = (ProgressBar)findViewById(R.id.progressBar);
    if (autoRunScript)
      progressBar.setVisibility(View.GONE);
    else
      progressBar.setVisibility(View.VISIBLE);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView()
  {
    // With no HTML, the WebView is never assigned or configured, so webView stays null and no
    // bridge is installed.
    if (TextUtils.isEmpty(html))
      return;

    webView = (WebView)findViewById(R.id.browser_plugin_webview);

    WebSettings webSettings = webView.getSettings();

    webSettings.setJavaScriptEnabled(true);
    webSettings.setUseWideViewPort(false);
    webSettings.setLoadWithOverviewMode(false);
    webSettings.setSaveFormData(true);
    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webSettings.setDomStorageEnabled(true);
    // set zoom function
    webSettings.setTextZoom(120);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);

    webView.setWebViewClient(new BotWebViewClient());
    webView.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public void onProgressChanged(WebView view, int newProgress)
      {
        progressBar.setProgress(newProgress);
      }
    });

    // Must be registered as BotLoader, because every card script calls the bridge through that
    // global name.
    webView.addJavascriptInterface(new BotJSLoader(this), "BotLoader");
    webView.loadData(html, "text/html", null);
  }

  private void applyBackground()
  {
    // Only tablets get the dark translucent window background, and never when the script
    // auto-runs.
    if (autoRunScript || !DynamicUIUtil.isTablet(this))
      return;

    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.screen_background_dark_transparent);
    getWindow().setBackgroundDrawable(drawable);
  }

  /**
   * Suppresses the close animation on every finish path, including the delayed one.
   */
  @Override
  public void finish()
  {
    super.finish();
    // disable activity animation by passing 0 and 0
    overridePendingTransition(0, 0);
  }

  /**
   * Arrives on the main thread through BotJSLoader; the result is set before finishing so the
   * caller receives it. webView is not null here, because the bridge only exists once setupWebView
   * has assigned it.
   */
  @Override
  public void onBotMessage(BotJSLoader.BotMessage botMessage)
  {
    Intent intent = new Intent();
    intent.putExtra(BotJSLoader.ACTION, botMessage);
    setResult(Activity.RESULT_OK, intent);

    // Hides the page and shows a loading label for 400 ms before closing; delayFinish starts out
    // true, so this is the usual path.
    if (botMessage.delayFinish)
    {
      webView.setVisibility(View.GONE);
      startLoading(R.string.lable_vm_prepareing);
      webView.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          BotMsgDetailActivity.this.finish();
        }
      }, 400);
    }
    else
      finish();
  }

  @Override
  public void onMAMCreate(Bundle savedInstanceState)
  {
    super.onMAMCreate(savedInstanceState);

    setBackgroundEnabled(false);

    setContentView(R.layout.activity_bot_web_page);

    readIntentExtras();
    initProgressBar();
    setupWebView();
    applyBackground();
    setUsesActionMode(true);

  }

  private class BotWebViewClient extends WebViewClient
  {
    // The view stays on the card content; links reach the app through BotLoader.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      super.onReceivedError(view, request, error);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend)
    {
      super.onFormResubmission(view, dontResend, resend);
    }

    /**
     * Runs on each page finish: it hides the progress bar, then evaluates the card script, which
     * may call BotLoader at once and close the activity, and then reveals the page.
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
      progressBar.setVisibility(View.GONE);
      webView.evaluateJavascript(script, null);
      webView.setVisibility(View.VISIBLE);
    }
  }
}
