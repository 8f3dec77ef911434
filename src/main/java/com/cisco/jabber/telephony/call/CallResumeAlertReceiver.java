/*
 * On a resume-call broadcast that names a known conversation, shows a dialog in an overlay window
 * asking whether to resume the call. OK resumes the call and then opens the in-progress call
 * screen; Cancel only opens that screen. A static flag, set just before the dialog is built and
 * cleared when it is dismissed, prevents a second dialog while one is showing.
 */
package com.cisco.jabber.telephony.call;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class CallResumeAlertReceiver extends MAMBroadcastReceiver {

    /**
     * Static so the guard holds across every instance of this receiver, not just the one that
     * showed the dialog.
     */
    private static boolean dialogShowing = false;

    private void showResumeDialog(final Context context, final TelephonyConversationDelegate conversationDelegate) {

        // The receiver's context has no theme, and the dialog needs the app's.
        Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme))
                .setTitle(R.string.app_name)
                .setMessage(R.string.gsm_interaction_resume_call_message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "CallResumeAlertReceiver", "showDialog::OK", "[Jabber].[UI_ACTION].[CLICK]");

                                // The call is resumed before the call screen opens, so that screen
                                // starts against the resumed conversation.
                                conversationDelegate.resumeCall();
                                CallLauncher.launchCallInProgress(context, conversationDelegate.getConversationId());
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "CallResumeAlertReceiver", "showDialog::Cancel", "[Jabber].[UI_ACTION].[CLICK]");
                                CallLauncher.launchCallInProgress(context, conversationDelegate.getConversationId());
                            }
                        })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the flag on dismiss lets the next broadcast show a new dialog,
                // whichever button was pressed.
                dialogShowing = false;
            }
        });



        // A dialog shown from a receiver has no activity window, hence an overlay window (the
        // system-alert type before Android 8, which refuses it from then on). Any failure is
        // logged and swallowed so the broadcast does not crash.
        try {
            dialog.getWindow().setType(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        } catch (Exception e) {
            Logger.infoWithTag(Logger.LoggerModule.TELEPHONY, "CallResumeAlertReceiver", "showDialog exception", e.getMessage());
        }
    }

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String conversationId = intent.getStringExtra("conversationId");

        // findConversation yields null for an unknown or missing id, and the check below then
        // skips the dialog.
        TelephonyConversationDelegate conversationDelegate =
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().findConversation(conversationId);

        if ("com.cisco.jabber.call.RESUME_JABBER_CALL".endsWith(action) && conversationDelegate != null && !dialogShowing) {
            // The flag is set before the dialog is built, so a broadcast arriving in between
            // cannot open a second one.
            dialogShowing = true;
            showResumeDialog(context, conversationDelegate);
        }
    }
}
