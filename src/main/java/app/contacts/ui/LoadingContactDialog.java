/*
 * A process-wide singleton dialog whose progress bar is advanced by a timer while the contact list
 * loads. getInstance creates it once and subscribes it to the buddy-list delegate. When loading
 * finishes, onContactListLoaded fills the bar, dismisses and forgets the current dialog, stops the
 * timer and clears LocalContactList data. showLoadingContactDialog builds a new non-cancelable
 * dialog on each call and starts the timer.
 */
package app.contacts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;

import com.cisco.im.intune.R;
import com.cisco.jabber.csf.addressbook.LocalContactList;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.utils.Logger;

import com.cisco.jabber.service.contact.delegate.ContactListListener;

import java.lang.ref.WeakReference;

public class LoadingContactDialog implements ContactListListener {

    /**
     * Held weakly so the singleton does not keep the progress view reachable, and every read
     * checks for a cleared reference.
     */
    private WeakReference<ProgressBar> progressBar;
    private Dialog dialog;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * ticks run on that thread.
     */
    private Handler handler = new Handler();
    // Advances the progress bar once a second while it stays below 100.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) {
                ProgressBar pb = progressBar.get();
                if (pb != null) {
                    // Starting from 0, the bar reads 18, 36, 54, 72 and then 90. The next step
                    // would be 108, so the task stops reposting and the bar waits at 90 for the
                    // loaded callback.
                    int newProgress = pb.getProgress() + 18;
                    if (newProgress < 100) {
                        pb.setProgress(newProgress);
                        handler.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Static, so it is fetched when the class is initialised, before any instance exists.
     */
    private static BuddyListContactDelegate buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();

    private LoadingContactDialog() {

    }

    private static LoadingContactDialog instance;

    public static synchronized LoadingContactDialog getInstance() {

        if (instance == null) {
            instance = new LoadingContactDialog ();
            // Registered once here and never removed, so the singleton hears every later load.
            buddyListDelegate.addContactListListener(instance);
        }
        return instance;
    }

    @Override
    public void onContactListLoaded() {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, LoadingContactDialog.class, "dismissLoadingContactDialog", null);
        if (progressBar != null) {
            ProgressBar pb = progressBar.get();
            if (pb != null) {
                pb.setProgress(100);
            }
        }
        if (dialog != null) {
            dialog.dismiss();
        }

        // Removes any pending tick, so the timer stops touching a dialog that is being discarded.
        handler.removeCallbacks(progressUpdater);

        // With both fields cleared, a later loaded callback only removes callbacks and clears
        // data.
        progressBar = null;
        dialog = null;
        LocalContactList.clearData();
    }

    @Override
    public void onGroupListChanged() {
    }

    @Override
    public void onContactListChanged() {
    }


    public Dialog showLoadingContactDialog(Activity context) {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, LoadingContactDialog.class, "showLoadingContactDialog", null);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading_contact);
        progressBar = new WeakReference<ProgressBar>(dialog.findViewById(R.id.progress));
        // Back presses and outside touches cannot close the dialog. Within this class only
        // onContactListLoaded dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        // The first tick runs one second after show, and onContactListLoaded removes every pending
        // post of this runnable.
        handler.postDelayed(progressUpdater, 1000);

        return dialog;
    }
}
