/*
 * Hosts the shared SSO WebView from JabberSSOBrowser in an activity and registers itself as the
 * load-state listener of the shared web client. Back finishes the activity, except while
 * provisioning with authenticator id 1201, when the up arrow is hidden and back exits the app. On
 * destroy the view is detached, the listener is cleared only if this instance still owns it, and
 * sign-on is cancelled when the browser had not been hidden first. The menu item runs
 * ReportUtil.report.
 */
package com.cisco.jabber.signin.sso;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.prt.ReportUtil;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;

import app.provision.ProvisionAccount;

public class JabberSSOBrowserActivity extends SsoBrowserActivity
{
    private boolean finishOnBack;

    // The instance currently registered as the shared controller's load-state listener.
    private static JabberSSOBrowserActivity sLoadStateListenerOwner;

    /**
     * The WebView is shared, so it is removed from any earlier parent before being returned to
     * this layout. Without a KEY_S_URL extra the loading state is set to finished at once.
     */
    @Override
    public WebView createWebView()
    {
        JabberSSOBrowser.getInstance().getWebViewController().setLoadStateListener(this);
        sLoadStateListenerOwner = this;
        if (getIntent().getExtras().getString("KEY_S_URL") == null)
        {
            onLoadingStateChanged(false);
        }

        WebView webView = JabberSSOBrowser.getInstance().getWebView();
        if (webView.getParent() != null)
        {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        return webView;
    }

    @Override
    public void prepareLayout()
    {
        // This check sets finishOnBack, which onBackPressed and up navigation both follow.
        if (ProvisionAccount.isProvisionFlagSet() && JcfServiceManager.getInstance().getLifeCycleManager().getAuthenticatorId() == 1201L)
        {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
            finishOnBack = false;
        }
        else
        {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            finishOnBack = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        if (finishOnBack)
        {
            Logger.debug(LoggerModule.LIFECYCLE, this, "onBackPressed", "finish the activity");
            finish();
        }
        else
        {
            exitApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_sso_prt, menu);
        return true;
    }

    @Override
    public void onMAMDestroy()
    {
        super.onMAMDestroy();

        // Detaches the shared view so a later activity can attach it again.
        View oldView = findViewById(R.id.jabber_sso_webView);
        if (oldView != null)
        {
            ((ViewGroup) oldView.getParent()).removeView(oldView);
        }

        // The ownership check keeps a newer activity's listener registered when an older activity
        // is destroyed after it.
        if (sLoadStateListenerOwner == this)
        {
            JabberSSOBrowser.getInstance().getWebViewController().clearLoadStateListener();
            sLoadStateListenerOwner = null;
        }
        // If sso activity is destroyed while not hidden, cancel sign in
        if (!JabberSSOBrowser.getInstance().isHidden())
        {
            JcfServiceManager.getInstance().getLifeCycleManager().cancelSingleSignOn();
            setResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.actionbar_send_prt)
        {
            ReportUtil.report(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up navigation follows the same rule as back.
        onBackPressed();
        return true;
    }
}
