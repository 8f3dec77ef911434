/*
 * Shows at most one progress dialog per FragmentManager under a fixed tag, and lets any caller
 * dismiss it through a static weak reference. showProgress stores the message and cancel flag in
 * the fragment arguments. When the framework builds the dialog, onCreateDialog reads them back and
 * records this instance as the active one. dismissProgress then closes the instance that most
 * recently built its dialog, and does nothing if none has or it has been garbage-collected.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.WhiteProgressDialog;
import com.cisco.jabber.utils.Logger;

import java.lang.ref.WeakReference;

public class ProgressDialogFragment extends DialogFragment
{
    /**
     * Weak, so this static field does not keep a dismissed or destroyed fragment alive.
     */
    private static WeakReference<ProgressDialogFragment> activeInstance;


    private static final String progressDescArg     = "progressDescArg";
    private static final String progressCalcelableArg = "progressCalcelableArg";

    private static Bundle createArguments(@StringRes int desc, boolean cancelable)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(progressDescArg, desc);
        bundle.putBoolean(progressCalcelableArg, cancelable);

        return bundle;
    }

    private Dialog createProgressDialog()
    {
        activeInstance = new WeakReference<>(this);

        WhiteProgressDialog dialog = new WhiteProgressDialog(getActivity(), R.style.ProgressDialog_White_NoTitle);
        // Arguments must be set, as showProgress does; missing keys fall back to the preparing
        // message and cancelable true.
        int desc = getArguments().getInt(progressDescArg, R.string.lable_vm_prepareing);
        boolean cancelable = getArguments().getBoolean(progressCalcelableArg, true);

        dialog.setMessage(desc);

        // Set on the fragment, which controls whether back press or an outside touch can cancel
        // the shown dialog.
        setCancelable(cancelable);

        return dialog;
    }

    public static void showProgress(@NonNull FragmentManager fm, @StringRes int desc, boolean cancelable)
    {
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("progressDialogTag");

        // If a fragment with this tag already exists the call does nothing, so a different message
        // or cancel flag is ignored until that dialog is dismissed.
        if (fragment == null)
        {
            fragment = new ProgressDialogFragment();

            fragment.setArguments(createArguments(desc, cancelable));
            fragment.show(fm, "progressDialogTag");
        }
    }

    public static void dismissProgress()
    {
        if (null == activeInstance)
            return;

        ProgressDialogFragment dialog = activeInstance.get();

        if (null != dialog)
        {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Logger.debug(Logger.LoggerModule.JABBER, ProgressDialogFragment.class, "onCreateDialog", "OnCreateDialog");
        return createProgressDialog();
    }

    /**
     * Commits with state loss allowed, so showing after onSaveInstanceState does not throw; an
     * IllegalStateException from the transaction is only logged, and no dialog appears.
     */
    @Override
    public void show(FragmentManager fragmentManager, String tag)
    {
        try
        {
            FragmentTransaction fm = fragmentManager.beginTransaction();
            fm.add(this, tag);
            fm.commitAllowingStateLoss();
        }
        catch (IllegalStateException ex)
        {
            Logger.debug(Logger.LoggerModule.JABBER, ProgressDialogFragment.class, "show", "Illegal exception: %s", ex.toString());
            ex.printStackTrace();
        }
    }
}
