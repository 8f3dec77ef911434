/*
 * Handles provisioning links. While URL provisioning is enabled, a link whose host is provision
 * marks provisioning as in progress, applies an optional ForceLaunchBrowser query flag, hands the
 * full link to ProvisionAccount and restarts the app from its launcher intent in a new task.
 * Nothing happens once provisioning has succeeded, and after the flag is set the launch is skipped
 * while the service layer is signing in or discovering. A validation result of 0 runs this
 * handling on the activity's own intent and then opens the app in a new task; other results go to
 * the base class.
 */
package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.IntentHandler;

import app.provision.ProvisionAccount;

class ProvisionCrossLaunchHandler extends CrossLaunchHandler
{
    /**
     * Settings delegate read once when the single instance is built.
     */
    private SettingsDelegate settings;
    private ProvisionAccount urlTracker;

    private ProvisionCrossLaunchHandler()
    {
        settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        urlTracker = new ProvisionAccount();
    }

    private static volatile ProvisionCrossLaunchHandler instance;

    public static ProvisionCrossLaunchHandler getInstance()
    {
        if (ProvisionCrossLaunchHandler.instance == null)
        {
            synchronized (ProvisionCrossLaunchHandler.class)
            {
                if (ProvisionCrossLaunchHandler.instance == null)
                {
                    ProvisionCrossLaunchHandler.instance = new ProvisionCrossLaunchHandler();
                }
            }
        }
        return ProvisionCrossLaunchHandler.instance;
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.cross_launch_url_provision;
    }

    @Override
    protected int[] getRateLimit()
    {
        return CrossLaunchRules.getProvisionRateLimit();
    }

    @Override
    protected boolean matchesIntent(final Intent intent)
    {
        // Matches every intent while URL provisioning is enabled without looking at the intent
        // itself; the provision host is checked later, in handleCrossLaunch.
        return CrossLaunchRules.isUrlProvisionEnabled();
    }

    @Override
    public boolean handleValidationResult(final int result, final Activity activity)
    {
        // A result of 0 handles the activity's current intent with no callback and reports the
        // result as consumed.
        if (result == 0)
        {
            this.handleCrossLaunch(activity.getIntent(), activity, null);
            openAppInNewTask(activity);
            return true;
        }
        else
        {
            return super.handleValidationResult(result, activity);
        }
    }

    @Override
    public void handleCrossLaunch(final Intent intent, final Activity activity, @Nullable final IntentHandler callback)
    {
        // The checks run in order, so getHost is never called on missing data, and a link arriving
        // after provisioning has succeeded is ignored.
        if (intent == null || intent.getData() == null || !"provision".equalsIgnoreCase(intent.getData().getHost()) || settings.isUrlProvisionSucceeded())
        {
            return;
        }

        final Uri data = intent.getData();
        // Set before the sign-in and discovery check, so the flag stays set even when the launch
        // is skipped.
        ProvisionAccount.setProvisionFlag(true);

        final LifeCycleManager instance = JcfServiceManager.getInstance().getLifeCycleManager();
        if (instance.isSigningIn() || instance.isDiscovering())
        {
            return;
        }

        this.launchProvisionBrowser(data, activity);
    }

    // Stores the provision URL and restarts the app from its launcher intent
    private void launchProvisionBrowser(final Uri data, final Activity activity)
    {
        for (final String name : data.getQueryParameterNames())
        {
            // The name is matched case-insensitively and only the first match is used. A value of
            // true in any case turns forcing on, and any other value, including a missing one,
            // turns it off; for example, ?forcelaunchbrowser=TRUE sets it on.
            if (name.equalsIgnoreCase("ForceLaunchBrowser"))
            {
                final boolean value = "true".equalsIgnoreCase(data.getQueryParameter(name));
                SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
                settings.setForceExternalBrowser(value);
                break;
            }
        }

        this.urlTracker.provisionWithUrl(data.toString());

        final Intent restartIntent = Navigator.createLauncherIntent(activity);
        // setFlags replaces any flags the launcher intent already had with NEW_TASK alone, which
        // also allows starting from the given activity as a new task.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(restartIntent);
    }
}
