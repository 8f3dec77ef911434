/*
 * Base fragment that forwards loading, title and back-state questions to a FragmentCompatHelper
 * bound to itself, which in turn works through the hosting BaseActivity. onAttach refuses any host
 * that is not a BaseActivity, and onActivityCreated turns the options menu on. isStateSatisfied
 * lets BaseActivity.onBackPressed ask whether this fragment, through its child fragments, takes
 * the back press.
 */
package app.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.compat.ViewUtils;
import com.cisco.im.intune.R;
import com.cisco.jabber.utils.ClipboardUtils;
import com.cisco.jabber.utils.Logger;

public abstract class BaseFragment extends Fragment implements StateCheck {
    /**
     * Created by the field initializer, so it is bound to this fragment before any lifecycle call.
     */
    private final FragmentCompatHelper compatHelper = FragmentCompatHelper.create(this);

    public TapjackProtectedActivity getBaseActivity() {
        // Null before attach and after detach; a host of another type throws ClassCastException.
        return (TapjackProtectedActivity) getActivity();
    }

    @Nullable
    public ActionBar getSupportActionBarOrNull() {
        if (getBaseActivity() != null) {
            return getBaseActivity().getSupportActionBar();
        }
        return null;
    }

    @RestrictTo(RestrictTo.Scope.SUBCLASSES)
    protected void invalidateMenu() {
        // requireActivity throws IllegalStateException when the fragment is not attached.
        requireActivity().invalidateOptionsMenu();
    }

    public boolean isLoading() {
        // Reports the activity-wide dialog, so it is true even when another fragment or the
        // activity itself started it.
        return compatHelper.isLoadingShown();
    }

    public final boolean isTablet() {
        // Uses the host activity's resources and throws when the fragment is not attached.
        return compatHelper.isTablet();
    }

    /**
     * This method will be called only for when user visibility has change and when fragment
     * is already attached to parent Activity
     * @param visible the new visibility of the fragment
     */
    @CallSuper
    protected void onUserVisibilityChanged(boolean visible) {

    }

    @MainThread
    @NonNull
    public final ActivityResultLauncher<Intent> registerActivityResult(
            @NonNull ActivityResultCallback<ActivityResult> callback) {
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
    }

    @NonNull
    public final <T extends View> T requireViewById2(@IdRes int id) {
        View view = getView();
        if (view == null) {
            // getView is null before onCreateView returns and after the view is destroyed.
            throw new NullPointerException("Call Fragment.requireViewById in onViewCreated or later");
        }
        return ViewUtils.requireViewByIdOrThrow(view, id);
    }

    @Deprecated
    @CallSuper
    public void setTitleRes(int id) {
        compatHelper.setTitleRes(id);
    }

    @CallSuper
    public void setTitle2(String title) {
        compatHelper.setTitleText(title);
    }

    /** Shows the activity's current title in the action bar again. */
    public void refreshTitle() {
        // Applies the activity title to the action bar again and re-enables its title and up
        // button; a null title would become the text "null".
        compatHelper.setTitleText(String.valueOf(requireActivity().getTitle()));
    }

    protected void showCopyDialog(@NonNull String text) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(text)
                .setItems(R.array.copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        ClipboardUtils.copyToClipboard(requireContext(), text);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showLoading(int stringId) {
        // Does nothing when the host is not a BaseActivity; a dialog that is already showing keeps
        // its message.
        compatHelper.showLoading(stringId);
    }

    public void hideLoading() {
        compatHelper.hideLoading();
    }

    @CallSuper
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is ignored, so the options menu is turned on for every BaseFragment.
        compatHelper.enableOptionsMenu(savedInstanceState);
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Checked before super.onAttach, so a wrong host throws RuntimeException before the
        // fragment is attached.
        compatHelper.checkActivityType(activity);
        super.onAttach(activity);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(Logger.LoggerModule.JABBER, this, "onDestroy ", "this =" + this);
    }

    @CallSuper
    @Override
    public void onDetach() {
        Logger.debug(Logger.LoggerModule.JABBER, this, "onDetach ", "this =" + this);
        super.onDetach();
    }

    @CallSuper
    @Override
    public void onStop() {
        Logger.debug(Logger.LoggerModule.JABBER, this, "onStop ", "this =" + this);
        super.onStop();
    }

    @Override
    public boolean isStateSatisfied() {
        // Returns true only if some child fragment reports isStateSatisfied; a BaseFragment
        // without child fragments returns false.
        return compatHelper.isStateSatisfied();
    }

    @CallSuper
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is stored first. The callback runs only while attached, so a hint set before
        // attach is not forwarded to onUserVisibilityChanged at that time.
        if (getActivity() != null) {
            onUserVisibilityChanged(isVisibleToUser);
        }
    }
}
