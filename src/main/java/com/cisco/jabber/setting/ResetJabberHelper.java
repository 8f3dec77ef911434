package com.cisco.jabber.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.app.SecureManagerActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.ImServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.telephony.TelephonyServiceDelegates;
import com.cisco.jabber.utils.JabberUtils;
import app.compat.AccessibilityUtils;
import app.lifecycle.DialogController;
import app.notification.NotificationHelper;
import app.startup.DialogUtils;

import java.util.List;

/**
 * Helper class to handle Jabber reset functionality.
 *
 * This class manages:
 * - Jabber reset dialog display and confirmation
 * - Loading dialog during reset process
 * - Lifecycle event handling during reset
 * - Active call and file transfer validation
 */
public class ResetJabberHelper {

    /**
     * Runs the reset flow for one activity. The owner must call dismissAndUnregister when done,
     * because the sign-in listener stays registered until then.
     */
    private final Activity activity;
    private final SystemServiceManager systemServiceManager;
    private final ImServiceManager imService;
    /**
     * This is the loading dialog shown while a reset runs. It is null when none is showing.
     */
    private Dialog currentDialog;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TelephonyServiceDelegates telephonyService;

    /**
     * Provides life cycle event listener for the reset Jabber activity.
     */
    private final LifeCycleManager.SignInListener lifeCycleListener = new LifeCycleManager.SignInListener() {
        @Override
        public void onNeedUserEmail(long accountId) {
            // The reset is finished even when the app is inactive. The helper's activity is only
            // replaced by the sign-in screen when the app is active.
            systemServiceManager.finishReset();
            if (JabberUtils.isJabberActive()) {
                dismissResetDialog();
                activity.finish();
                Navigator.showSignInWithInputEmail(activity, accountId);
            }
        }

        @Override
        public void onNeedLocalAuthentication() {
            // do nothing.
        }

        @Override
        public void onNeedCredentials(long accountId, long domainId, boolean hasSavedPwd) {

            systemServiceManager.finishReset();

            if (JabberUtils.isJabberActive()) {
                dismissResetDialog();
                activity.finish();
                Navigator.showSignInWithCredentials(activity, accountId, domainId, hasSavedPwd);
            }
        }
    };

    /**
     * Constructor to initialize the reset helper
     * @param activity The activity that's managing the reset
     */
    public ResetJabberHelper(Activity activity) {
        this.activity = activity;
        this.systemServiceManager = JcfServiceManager.getInstance().getSystemServiceManager();
        this.telephonyService = JcfServiceManager.getInstance().getTelephonyServiceManager();
        this.imService = JcfServiceManager.getInstance().getImServiceManager();
    }

    /**
     * Try to launch activity for result directly if jabber is active,
     * otherwise try to display a notification with the contentIntent.
     */
    private void launchIntentOrNotify(Intent intent) {
        // When the app is inactive, a notification carries the intent instead of starting the
        // activity directly.
        if (JabberUtils.isJabberActive()) {
            JabberApplication.getApplication().startActivity(intent);
        } else {
            NotificationHelper.showConfigChangedNotification(
                    activity.getString(R.string.config_change_reset_notification),
                    intent);
        }
    }

    /**
     * Dismiss current dialog if it exists and the activity is alive.
     */
    private void dismissResetDialog() {
        // Dismissing a dialog whose activity is finishing or destroyed is skipped. In that case
        // currentDialog keeps its reference.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
    }

    /**
     * Called when user confirms reset from the simple confirmation dialog
     */
    private void onResetConfirmed(int dialogMessageRes, DialogInterface dialog, int whichButton) {
        // When SecureManagerActivity supplies an intent, that activity is launched and no reset
        // starts here. The loading dialog is shown only when this helper resets directly.
        Intent intent = SecureManagerActivity.createIntent();
        if (intent != null) {
            launchIntentOrNotify(intent);
        } else {
            systemServiceManager.resetJabber();
            currentDialog = DialogUtils.showLoadingDialog(activity, dialogMessageRes);
        }
    }

    /**
     * Called when user confirms reset from the notice dialog
     */
    private void onResetConfirmedWithNotice(int dialogMessageRes, DialogInterface dialog, int whichButton) {
        Intent intent = SecureManagerActivity.createIntent();
        if (intent != null) {
            launchIntentOrNotify(intent);
        } else {
            systemServiceManager.resetJabber();
            currentDialog = DialogUtils.showLoadingDialog(activity, dialogMessageRes);
        }
    }

    /**
     * Register to receive life cycle events
     * - SignInListener
     */
    private void registerLifeCycleListener() {
        systemServiceManager.getLifeCycleManager().addSignInListener(lifeCycleListener);
    }

    /**
     * Unregister from life cycle events
     * - SignInListener
     */
    private void unregisterLifeCycleListener() {
        systemServiceManager.getLifeCycleManager().removeSignInListener(lifeCycleListener);
    }

    /**
     * Main method to initiate reset Jabber functionality
     * @param dialogMessageRes Resource ID for the loading dialog message
     */
    public void resetJabber(int dialogMessageRes) {
        resetJabberWithPrompt(dialogMessageRes, true);
    }

    /**
     * Main method to initiate reset Jabber functionality
     * @param dialogMessageRes Resource ID for the loading dialog message
     * @param showConfirmation if true, shows confirmation dialog; if false, proceeds directly to reset
     */
    public void resetJabberWithPrompt(int dialogMessageRes, boolean showConfirmation) {
        // Register life cycle listener to receive sign-in events
        registerLifeCycleListener();

        // The sign-in listener is already registered even when a call or file transfer blocks the
        // reset and only a message is shown.
        if (telephonyService.getTelephonyController().getLocalConversationCount() > 0) {
            DialogUtils.showResourceMessage(
                    activity,
                    R.string.cannot_resetjabber_title,
                    R.string.cannot_resetjabber_message);
        } else if (imService.hasPendingFileTransfer()) {
            DialogUtils.showResourceMessage(
                    activity,
                    R.string.cannot_resetjabber_title,
                    R.string.cannot_reset_jabber_for_filetransfer);
        } else if (showConfirmation) {
            // Show the confirmation dialog
            if (AccessibilityUtils.isAccessibilityEnabled(activity)) {
                // With accessibility on, a plain AlertDialog is used instead of the icon dialog.
                // Both dialogs lead to the same reset path.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.reset_jabber_4_btn);
                builder.setMessage(R.string.reset_jabber_warning_info);
                builder.setPositiveButton(R.string.reset,
                        (dialog, whichButton) -> onResetConfirmed(dialogMessageRes, dialog, whichButton));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            } else {
                DialogUtils.showIconDialog(activity,
                        activity.getString(R.string.reset_jabber_4_btn),
                        activity.getString(R.string.reset_jabber_warning_info),
                        R.string.reset,
                        (dialog, whichButton) -> onResetConfirmedWithNotice(dialogMessageRes, dialog, whichButton));
            }
        } else {
            // Proceed directly to reset
            systemServiceManager.resetJabber();
            // Without confirmation, the reset starts at once and the loading dialog stays until a
            // sign-in callback dismisses it.
            currentDialog = DialogUtils.showLoadingDialog(activity, dialogMessageRes);
        }
    }

    /**
     * On sign-out, this flags a config change for the dialog controller, then unregisters itself.
     */
    private LifeCycleManager.LifeCycleStateListener signOutListener = new LifeCycleManager.LifeCycleStateListener() {
        @Override
        public void onLifeCycleStateChanged(LifeCycleState newState) {
            if (newState == LifeCycleState.SIGNEDOUT) {
                // notify the dialog controller that a config change is in progress.
                DialogController.getInstance().setConfigChanged(true);
                // Removal is posted to the main thread rather than done inside this callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove listener.
                        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().removeStateListener(signOutListener);
                    }
                });
            }
        }
    };

    /**
     * Reset Jabber after in call.
     *
     */
    public void resetAfterCallsEnd(int msgId) {
        // check if there is active call.
        final TelephonyController telephonyController =
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        final List<String> ids = telephonyController.getOngoingConversationIds();

        // While any call is ongoing, no reset happens. The first call's in-progress screen is
        // shown instead, so a caller must invoke this again once calls end.
        if (ids != null && ids.size() > 0) {
            final TelephonyConversationDelegate delegate =
                    telephonyController.getOrCreateDelegateById(ids.get(0));

            if (delegate != null) {
                CallLauncher.launchCallInProgress(
                        JabberApplication.getApplication(), delegate.getConversationId());
            }
        } else {
            // Register life cycle events.
            registerLifeCycleListener();
            // Both listeners are added only on the reset path, never while calls are ongoing.
            JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addStateListener(signOutListener);

            Intent intent = SecureManagerActivity.createIntent();
            if (intent != null) {
                launchIntentOrNotify(intent);
            } else {
                systemServiceManager.resetJabber();
                // The loading dialog needs a visible app. Otherwise a sign-in notification is
                // posted with zero account and domain ids.
                if (JabberUtils.isJabberActive()) {
                    currentDialog = DialogUtils.showLoadingDialog(activity, msgId);
                } else {
                    NotificationHelper.showSignInNotification(
                            activity,
                            activity.getString(R.string.config_change_reset_notification),
                            0L,
                            0L,
                            false);
                }
            }
        }
    }

    /**
     * Dismiss dialog and clean up resources.
     * Should be called when the activity is no longer needed.
     */
    public void dismissAndUnregister() {
        // The dialog is dismissed before the listener is removed, so a late sign-in callback
        // cannot dismiss a dialog the caller has already discarded.
        dismissResetDialog();
        unregisterLifeCycleListener();
    }
}
