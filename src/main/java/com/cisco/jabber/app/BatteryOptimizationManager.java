/*
 * Asks the user to exempt the app from battery optimization after sign-in, when push delivery
 * needs the app woken in the background. init builds the single instance and registers it for
 * sign-in and sign-out callbacks. On sign-in it checks the conditions and, after two seconds,
 * checks them again. If they still hold, it posts a notification when the app is not active, or
 * opens the system optimization screen when it is. Sign-out drops any check that is still waiting.
 */
package com.cisco.jabber.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.PowerManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.fcm.PushTokenManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.compat.BatteryIntents;
import app.notification.NotificationHelper;
import app.startup.DialogUtils;

/**
 * Prompts the user to exclude the app from battery optimization after sign-in,
 * when push delivery needs the app to be woken up in the background.
 */
public class BatteryOptimizationManager implements LifeCycleManager.PrimaryServiceListener {

    /**
     * Null until init() runs; getInstance returns null before that.
     */
    private static BatteryOptimizationManager sInstance;
    /**
     * Captured once in the constructor from whether the system optimization settings screen can be
     * opened, and never refreshed afterwards.
     */
    private boolean mIgnoringOptimization;
    /**
     * The no-argument Handler binds to the looper of the thread that runs init, so init must run
     * on a thread that has a Looper, normally the main thread.
     */
    private Handler handler = new Handler();

    private BatteryOptimizationManager() {
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
        mIgnoringOptimization = BatteryIntents.canOpenOptimizationSettings(JabberApplication.getApplication());
    }

    public static BatteryOptimizationManager getInstance() {
        return sInstance;
    }

    public static void init() {
        sInstance = new BatteryOptimizationManager();
    }

    private void checkBatteryOptimization() {
        // Checked again because sign-in, push needs or the exemption may have changed during the
        // two-second delay.
        if (!shouldShowTip()) {
            return;
        }
        if (!JabberUtils.isJabberActive()) {
            // Show the tip as a notification
            openBatterySettings();
        } else {
            showBatteryTip();
        }
    }

    private void showCustomBatteryDialog() {
        Activity activity = JabberApplication.getCurrentActivity();
        // With no current activity the dialog is skipped and nothing is shown.
        if (activity != null) {
            DialogUtils.showDismissableMessage(activity,
                    JabberApplication.getApplication().getString(R.string.doze_mode_ignore_battery_title),
                    JabberApplication.getApplication().getString(
                            R.string.manually_ignore_battery_optimization_tip),
                    R.string.ignore_battery_optimization_change_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BatteryIntents.openManualSettings(JabberApplication.getApplication());
                        }
                    }
            );
        }
    }

    private void openBatterySettings() {
        NotificationHelper.showDozeModeNotification(JabberApplication.getApplication());
    }

    public boolean isCustomized() {
        return mIgnoringOptimization;
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // Removes every pending callback, so a check scheduled at sign-in does not fire after
        // sign-out.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NewApi")
    public boolean isIgnoringBatteryOptimizations() {
        final PowerManager powerManager = (PowerManager) JabberApplication.getApplication()
                .getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt, so the prompt can still be needed.
        return powerManager != null &&
                powerManager.isIgnoringBatteryOptimizations(JabberApplication
                        .getApplication().getPackageName());
    }

    public boolean shouldShowTip() {
        // Both must hold: the push token manager needs background wake-up, and
        // needsOptimizationPrompt is true.
        return PushTokenManager.getInstance().isNeedWakeUpInBackground() &&
                needsOptimizationPrompt();
    }

    public boolean needsOptimizationPrompt() {
        // True only when the package is not yet exempt and the system settings screen can be
        // opened. For example, exempt already → false; not exempt but screen unavailable → false.
        return !isIgnoringBatteryOptimizations() && isCustomized();
    }

    @SuppressLint("NewApi")
    public void showBatteryTip() {
        // When reached from checkBatteryOptimization, shouldShowTip has already required
        // isCustomized, so that path always takes this first branch.
        if (isCustomized()) {
            Logger.debug(Logger.LoggerModule.JABBER, BatteryOptimizationManager.class, "showDialogTip",
                    "Show System Battery Optimization Setting");
            BatteryIntents.openOptimizationSettings(JabberApplication.getApplication());
        } else {
            Logger.debug(Logger.LoggerModule.JABBER, BatteryOptimizationManager.class, "showDialogTip",
                    "Show Customized Battery Optimization Dialog");
            showCustomBatteryDialog();
        }
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        // Returns early so nothing is scheduled when no tip is needed.
        if (!shouldShowTip()) {
            return;
        }
        // Runs two seconds (2000 ms) later on the handler's looper, and checkBatteryOptimization
        // evaluates the conditions again at that point.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBatteryOptimization();
            }
        }, 2000);
    }
}
