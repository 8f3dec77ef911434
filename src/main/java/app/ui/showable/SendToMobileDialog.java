/*
 * Shows a non-cancelable loading dialog while a call is sent to mobile. After 30 seconds in total
 * it dismisses itself, shows a timeout message and clears the conversation's sending-to-mobile
 * flag. The timeout carries across recreation. onSaveInstanceState stores the time used so far and
 * removes the pending task. onCreate posts only the remaining time, and onStart reposts it if the
 * same instance is shown again. onDestroy removes every pending callback so the task cannot run
 * after the fragment is gone.
 */
package app.ui.showable;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import app.startup.DialogUtils;

public class SendToMobileDialog extends DialogFragment {
    private String conversationId;
    private long   startTime;
    private long   elapsedTime = 0;
    /**
     * A Handler built with no Looper uses the creating thread's looper, so timeoutTask runs on
     * that thread.
     */
    private Handler handler    = new Handler();
    private boolean timeoutRemoved = false;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(Logger.LoggerModule.TELEPHONY, this, "doSendToMobileTimeout", "%% Send to mobile timeout");
            // The dialog is dismissed only while the fragment is attached. Allowing state loss
            // keeps dismissal from throwing after state has been saved.
            if(isAdded()) {
                dismissAllowingStateLoss();
            }
            DialogUtils.showMessage(getActivity(), null, getActivity().getText(R.string.call_progress_send_to_mobile_timeout));
            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversation(conversationId).setSendingToMobile(false);
        }
    };

    public static void dismissExisting(FragmentManager fragmentManager)
    {
        // This looks up the dialog by the same simple-name tag that showSendToMobileProgressDialog
        // passes to show.
        SendToMobileDialog existingDialog = (SendToMobileDialog) fragmentManager.findFragmentByTag(SendToMobileDialog.class.getSimpleName());
        if (existingDialog != null) {
            existingDialog.dismissAllowingStateLoss();
        }
    }

    public static SendToMobileDialog newInstance(String id) {
        SendToMobileDialog fragment = new SendToMobileDialog();
        Bundle bundle = new Bundle();
        bundle.putString("telephonyConvId", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static void showSendToMobileProgressDialog(FragmentManager fragmentManager, String id) {

        Logger.log(Logger.LoggerModule.TELEPHONY, SendToMobileDialog.class, "showSendToMobileProgressDialog", "Show SendToMobile progress dialog");
        SendToMobileDialog retryDialog = SendToMobileDialog.newInstance(id);
        retryDialog.show(fragmentManager,SendToMobileDialog.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored value is the total milliseconds that had already passed across earlier
            // instances.
            elapsedTime = savedInstanceState.getLong("duringTime");
        }
        startTime = System.currentTimeMillis();

        // Only the time still left of the 30 second timeout is waited for
        handler.postDelayed(timeoutTask, 30000 - elapsedTime);
        // The key must match the one newInstance writes.
        conversationId = getArguments().getString("telephonyConvId");
        // With cancel turned off, back presses and outside touches do nothing. Only the timeout or
        // dismissExisting closes the dialog.
        setCancelable(false);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DialogUtils.createLoadingDialog(getActivity(), R.string.call_progress_send_to_mobile_progress_msg);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Returning without recreation: post the timeout again for the time still left.
        if (timeoutRemoved) {
            timeoutRemoved = false;
            // Example: with elapsedTime 5000 and 8000 ms since startTime, the task is posted for
            // 30000 - 13000 = 17000 ms.
            handler.postDelayed(timeoutTask, 30000 - (System.currentTimeMillis() - startTime + elapsedTime));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Adding the earlier elapsedTime lets repeated recreations add up instead of restarting
        // the 30 seconds.
        outState.putLong("duringTime", System.currentTimeMillis() - startTime + elapsedTime);
        handler.removeCallbacksAndMessages(null);
        // This flag tells onStart to repost the timeout if the fragment comes back without being
        // recreated.
        timeoutRemoved = true;
    }
}
