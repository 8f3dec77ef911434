/*
 * Receives the redirect from a sign-in run in an external browser. openSsoInBrowser launches a
 * VIEW intent for the sign-in URL and sets JabberSSOBrowser.enabled; when this activity is later
 * opened with the result URI, it rebuilds the query parameters into a federatedSSO XML document
 * and hands it to JabberSSOBrowser.handleHtmlResult. The enabled flag is the shared state: it
 * gates result handling, is cleared after one pass, and scheduleCheckResult uses it to cancel
 * single sign-on if the flag is still set when the posted task runs. The activity shows an empty
 * view and finishes in every case.
 */
package com.cisco.jabber.signin.sso;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.cisco.jabber.app.BaseActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import app.compat.XmlUtils;
import com.cisco.jabber.signin.sso.StringValue;

public class SSOActivity extends BaseActivity {
    /**
     * Static handler bound to the looper of the thread that initializes this class; posted checks
     * run on that thread.
     */
    private static final Handler resultHandler = new Handler();

    private static void postUiToCheckResult() {
        if (JabberSSOBrowser.enabled) {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, SSOActivity.class, "postUiToCheckResult", null);
            JcfServiceManager.getInstance().getLifeCycleManager().cancelSingleSignOn();
            JabberSSOBrowser.enabled = false;
        }
    }

    public static void scheduleCheckResult() {
        if (JabberSSOBrowser.enabled) {
            Handler handler = resultHandler;
            // Clearing pending callbacks first keeps at most one check queued when this is called
            // repeatedly.
            handler.removeCallbacksAndMessages( null);
            handler.post(SSOActivity::postUiToCheckResult);
        }
    }

    /**
     * Parameter names match ignoring case, unknown ones are dropped, and a missing one stays an
     * empty string; for example ?UserName=a&token=t gives screenname a, token t and empty values
     * for the rest.
     */
    private String buildSsoResultPage(Uri uri) {
        String screenName = "";
        String token = "";
        String primaryServer = "";
        String xmppJabberCluster = "";
        String timetolive = "";
        String createtime = "";
        String jabberToken = "";
        String boshurl = "";

        for (final String s : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(s);
            if (s.equalsIgnoreCase("username")) {
                screenName = value;
            } else if (s.equalsIgnoreCase("token")) {
                token = value;
            } else if (s.equalsIgnoreCase("primaryserver")) {
                primaryServer = value;
            } else if (s.equalsIgnoreCase("xmppjabbercluster")) {
                xmppJabberCluster= value;
            } else if (s.equalsIgnoreCase("timetolive")) {
                timetolive = value;
            } else if (s.equalsIgnoreCase("createtime")) {
                createtime = value;
            } else if (s.equalsIgnoreCase("jabberToken")) {
                jabberToken = value;
            } else if (s.equalsIgnoreCase("boshurl")) {
                boshurl = value;
            }
        }
        // The fixed title and SUCCESS status are always added; username is stored as screenname
        // and primaryserver as serviceurl.
        Map<String, String> nodes;
        nodes = new HashMap<>(10);

        nodes.put("title", "Connect Client Single Sign On");
        nodes.put("status", "SUCCESS");
        nodes.put("screenname", screenName);
        nodes.put("token", token);
        nodes.put("serviceurl", primaryServer);
        nodes.put("xmppjabbercluster", xmppJabberCluster);
        nodes.put("timetolive", timetolive);
        nodes.put("createtime", createtime);
        nodes.put("jabberToken", jabberToken);
        nodes.put("boshurl", boshurl);
        return XmlUtils.toXml("federatedSSO", nodes, false);
    }

    public static void openSsoInBrowser(String url, Boolean isTaglessVersion) {
        String clientId = "YOUR_CLIENT_ID";

        // The tagless form leaves the URL as given; otherwise &clientid= is appended, which
        // expects the URL to already carry a query string.
        String clientIdParam = isTaglessVersion ? "" : ("&clientid=" + clientId);

        Intent it = new Intent();
        // NEW_TASK is needed because the application context, not an activity, starts the intent.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setData(Uri.parse(url + clientIdParam));
        it.setAction(Intent.ACTION_VIEW);
        JabberApplication.getApplication().startActivity(it);
        // Set once the launch is requested, so the returning redirect is accepted by onMAMCreate.
        JabberSSOBrowser.enabled = true;
    }


    @Override
    public void onMAMCreate(@SuppressWarnings("NullableProblems") Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        Logger.debug(Logger.LoggerModule.LIFECYCLE, SSOActivity.class, "onCreate", null);
        // Without the flag, for example when a redirect arrives a second time, the intent is
        // skipped and the activity just closes.
        if (JabberSSOBrowser.enabled) {
            View decorView = new View(this);
            setContentView(decorView);
            Intent intent = this.getIntent();
            if (intent != null){
                Uri data = intent.getData();
                if (data != null) {
                    String html = buildSsoResultPage(data);
                    JabberSSOBrowser.getInstance().handleHtmlResult(new StringValue(html), new StringValue(data.toString()));
                }
            }
            // Cleared even when the intent carried no data, so only one redirect is handled per
            // sign-in.
            JabberSSOBrowser.enabled = false;
        }
        finish();
    }
}
