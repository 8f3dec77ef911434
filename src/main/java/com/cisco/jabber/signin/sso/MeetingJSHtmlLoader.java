/*
 * JavaScript bridge for the meeting sign-on WebView, exposed to page script and kept from removal
 * by @Keep. processHTML checks the page body for the meeting fields; if they are present it
 * injects, on the main thread, a script that reads the result, ticket, timetolive, createtime,
 * username and siteurl form fields and passes them to processMeetingInfo through the page object
 * HTMLOUT. A result of 1 sets the meeting account from those values and, unless the background
 * WebView is current, broadcasts a finish request to MeetingSSOBrowserActivity. A missing field or
 * failed result while the background view is current retries in the foreground.
 */
package com.cisco.jabber.signin.sso;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

@Keep
public class MeetingJSHtmlLoader
{
    /**
     * JavascriptInterface methods are called on a WebView background thread, so work that touches
     * views or app state is posted to the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private WebView mView;

    public MeetingJSHtmlLoader(WebView view)
    {
        mView = view;
    }

    /**
     * Each value comes from the first element with that name. A page lacking any of these fields
     * makes the script fail before it reaches processMeetingInfo.
     */
    public static String getParseMeetingInfoJS()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript: var result = document.getElementsByName('result')[0].value; ");
        builder.append("var ticket = document.getElementsByName('ticket')[0].value; ");
        builder.append("var timetolive = document.getElementsByName('timetolive')[0].value; ");
        builder.append("var createtime = document.getElementsByName('createtime')[0].value; ");
        builder.append("var username = document.getElementsByName('username')[0].value; ");
        builder.append("var siteurl = document.getElementsByName('siteurl')[0].value; ");
        builder.append("HTMLOUT.processMeetingInfo(result, ticket, timetolive, createtime, username, siteurl);");
        return builder.toString();
    }

    @JavascriptInterface
    public void processHTML(String bodyHTML, String url)
    {
        // Only result, ticket, timetolive and createtime are looked for, as substrings anywhere in
        // the body; username and siteurl are not checked here.
        if (!bodyHTML.contains("result") || !bodyHTML.contains("ticket") || !bodyHTML.contains("timetolive")
                || !bodyHTML.contains("createtime"))
        {
            MeetingSSOBrowser.getInstance().setParseMeetingInfoJs(true);

            // if this is still the background webview, reload in the foreground
            if (MeetingSSOBrowser.getInstance().isBackgroundWebViewCurrent() && mView == MeetingSSOBrowser.getInstance().getWebView())
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MeetingSSOBrowser.getInstance().refreshSessionTicketInForeground();
                    }
                });
            }
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared just before the script is injected; processMeetingInfo sets it again
                    // once the fields arrive.
                    MeetingSSOBrowser.getInstance().setParseMeetingInfoJs(false);
                    MeetingSSOBrowser.getInstance().getWebView().loadUrl(getParseMeetingInfoJS());
                }
            });
        }
    }

    @JavascriptInterface
    public void processMeetingInfo(String result, String ticket, String timeToLive, String createTime, String username, String siteUrl)
    {
        MeetingSSOBrowser.getInstance().setParseMeetingInfoJs(true);
        // Read on the calling thread before posting, so the posted work uses the state as it was
        // at callback time.
        final boolean backgroundCurrent = MeetingSSOBrowser.getInstance().isBackgroundWebViewCurrent();
        // Only "1" counts as success; any other value, such as "0", takes the failure path.
        if (result.equals("1"))
        {
            Logger.debug(LoggerModule.MEETING, MeetingJSHtmlLoader.class, "processHTML SSO return true", null);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    JcfServiceManager.getInstance().getSystemServiceManager().getMeetingFeatureSet().setActiveAccount(ticket, timeToLive, createTime, username, siteUrl);

                    if (!backgroundCurrent)
                    {
                        // The finish request goes only to the app's own package and is skipped for
                        // the background view, which has no activity to close.
                        final Intent intent = new Intent(MeetingSSOBrowserActivity.class.getSimpleName() + ":finish_activity");
                        intent.setPackage("com.cisco.im.intune");
                        JabberApplication.getApplication().sendBroadcast(intent);
                    }
                }
            });
        }
        else
        {
            Logger.debug(LoggerModule.MEETING, MeetingJSHtmlLoader.class, "processHTML SSO return false", null);
            if (backgroundCurrent)
            {
                mHandler.post(() -> MeetingSSOBrowser.getInstance().refreshSessionTicketInForeground());
            }
        }
    }
}
