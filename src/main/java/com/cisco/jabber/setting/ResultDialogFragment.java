/*
 * The opening fragment is stored as the target, and each protected deliver method looks it up and
 * calls the matching StartupListener method; subclasses choose when to call them. If there is no
 * target, or it does not implement StartupListener, the result is dropped silently.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A dialog that reports which button closed it to the fragment that opened it (showFor), which
 * implements StartupListener: positive, negative and neutral results each go to one method.
 */
public class ResultDialogFragment extends DialogFragment {

    /** Receives the results of a ResultDialogFragment. */
    public interface StartupListener {
        /** The positive button (save). */
        void onForwardNumberSet(DialogFragment dialog, Bundle arguments);

        /** The negative button (delete). */
        void onForwardNumberDeleted(DialogFragment dialog, Bundle arguments);

        /** The neutral button (cancel). */
        void onNumberDialogCancelled(DialogFragment dialog, Bundle arguments);
    }

    /** Shows the dialog for this fragment, which gets the result. */
    @SuppressWarnings("deprecation")
    public void showFor(Fragment target, String tag) {
        // The request code 0 is never read. The target is set before show, so it is already in
        // place when a result is delivered.
        setTargetFragment(target, 0);
        // The dialog is shown in the target's own fragment manager, because a target fragment must
        // belong to the same manager as the dialog.
        show(target.getParentFragmentManager(), tag);
    }

    protected void deliverPositiveResult(Bundle result) {
        StartupListener listener = getListener();
        // With no usable target, the result is dropped without any error.
        if (listener != null) {
            listener.onForwardNumberSet(this, result);
        }
    }

    protected void deliverNegativeResult(Bundle result) {
        StartupListener listener = getListener();
        if (listener != null) {
            listener.onForwardNumberDeleted(this, result);
        }
    }

    protected void deliverNeutralResult(Bundle result) {
        StartupListener listener = getListener();
        if (listener != null) {
            listener.onNumberDialogCancelled(this, result);
        }
    }

    @SuppressWarnings("deprecation")
    private StartupListener getListener() {
        Fragment target = getTargetFragment();
        // instanceof is false for null, so a dialog with no target yields a null listener.
        return target instanceof StartupListener ? (StartupListener) target : null;
    }
}
