/*
 * Screen that hosts the interactive meeting SSO page and registers its WebView as
 * MeetingSSOBrowser's current view. Back and up navigation both go through onBeforeFinish, which
 * clears the web cache unless the meeting state is 3001 and then sets RESULT_OK. On destroy the
 * background view becomes current again, and if the meeting feature set still has sign-in
 * credentials and the state is not 3001, the site is activated.
 */
package com.cisco.jabber.signin.sso;

import android.app.Activity;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;

public class MeetingSSOBrowserActivity extends SsoBrowserActivity {

    @Override
    public WebView createWebView() {
        // The view becomes the singleton's current view, so clearWebViewCache acts on it while
        // this screen is open.
        WebView webView = WebViewFactory.createWebViewWithClient(this, this);
        MeetingSSOBrowser.getInstance().setWebView(webView);
        return webView;
    }

    @Override
    public void prepareLayout() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    protected void onBeforeFinish() {
        MeetingFeatureSet federatedMeetingProvider =
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet();
        // Any meeting state other than 3001 wipes SSL preferences, cache, saved HTTP auth and
        // cookies before the result is set.
        if (federatedMeetingProvider.getMeetingState() != 3001) {
            MeetingSSOBrowser.getInstance().clearWebViewCache();
        }
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        onBeforeFinish();
        finish();
    }

    @Override
    public void onMAMDestroy() {
        // Restores the background view before the base teardown, so the singleton no longer keeps
        // this screen's view as current.
        MeetingSSOBrowser.getInstance().promoteBackgroundWebView();

        MeetingFeatureSet federatedMeetingProvider =
                JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet();
        if (federatedMeetingProvider.hasSignInCredentials()
                && federatedMeetingProvider.getMeetingState() != 3001) {
            federatedMeetingProvider.handleSiteActivated(null, false);
        }
        super.onMAMDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation takes the same cleanup path as back and reports the event as handled.
        onBackPressed();
        return true;
    }
}
