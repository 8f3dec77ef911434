/*
 * Loads the configured notice page into a WebView and waits for one of two buttons. Accept logs,
 * acknowledges the E911 prompt and finishes; Decline logs and finishes without acknowledging.
 */
package com.cisco.jabber.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

/**
 * Shows the emergency calling notice from the admin's E911 notification URL. Phone services stay
 * off until the user accepts it: Accept acknowledges the prompt to the telephony service, Decline
 * just closes the notice.
 */
public class E911NotificationActivity extends BaseJabberActivity {

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.activity_e911_notification);
        setTitle(R.string.e911_notification_title);

        WebView webView = findViewById(R.id.e911_web_view);
        // A plain WebViewClient makes links in the page load inside this WebView instead of
        // opening another app.
        webView.setWebViewClient(new WebViewClient());
        String url = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getE911NotificationUrl();
        // With no URL configured the page stays blank, yet both buttons still work.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        findViewById(R.id.e911_accept).setOnClickListener(v -> {
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onAccept", "E911 notice accepted");
            // The acknowledgement is made before finish, so it is sent even though the activity
            // then closes.
            JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet().acknowledgeE911Prompt();
            finish();
        });
        findViewById(R.id.e911_decline).setOnClickListener(v -> {
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onDecline", "E911 notice declined");
            finish();
        });
    }
}
