/*
 * Base activity for the app's screens. It adds one shared loading dialog, fragment-aware back
 * handling, an up button and resume bookkeeping on top of TapjackProtectedActivity. The dialog's
 * message id lives in progressStringId so the dialog survives recreation: onMAMSaveInstanceState
 * writes the id and onRestoreInstanceState shows the dialog again when the id is positive.
 * Fragments reach the dialog through FragmentCompatHelper, so every fragment in one activity
 * shares it. When FipsUtils reports a failed FIPS mode, create and resume stop right after the
 * superclass call and the resumed flag.
 */
package app.startup;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.FitWindowsViewGroup;
import androidx.appcompat.R;

import app.compat.KeyboardUtils;
import app.lifecycle.DialogController;
import com.cisco.jabber.app.cert.CertAlertManager;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.signin.sso.JabberSSOBrowser;
import com.cisco.jabber.signin.sso.SSOActivity;
import com.cisco.jabber.utils.Logger;

public abstract class BaseActivity extends TapjackProtectedActivity {
    /**
     * Set by startLoading and cleared by stopLoading. isLoadingShown also checks isShowing, so a
     * non-null reference to a closed dialog counts as not shown.
     */
    private Dialog progressDialog;
    /**
     * String resource id of the shown loading message, or 0 when none is shown; it is saved in the
     * instance state bundle.
     */
    private int progressStringId;
    private boolean resumed = false;

    /**
     * Depth-first, pre-order search that returns the first FitWindowsViewGroup at or under view,
     * or null when there is none; a view that is not a ViewGroup ends its branch.
     */
    @Nullable
    private View findFitWindowsView(View view) {
        if (view instanceof FitWindowsViewGroup) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                View result = findFitWindowsView(vg.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private void logOrientation(Configuration config, String method) {
        // Any orientation other than landscape, including undefined, is logged as Portrait.
        if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) { // landscape == 2
            Logger.debug(Logger.LoggerModule.JABBER, this, method, "orientation Landscape");
        } else {
            Logger.debug(Logger.LoggerModule.JABBER, this, method, "orientation Portrait");
        }
    }

    private void setupHomeUpButton() {
        // Set up home up button
        @Nullable
        ActionBar actionBar = getSupportActionBar();
        // An activity without a support action bar simply gets no up button.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    protected void exitApp() {
        Logger.warn(Logger.LoggerModule.LIFECYCLE, this, "exitApp", null);

        // finish runs first, so the override below hides the keyboard before System.exit(0) ends
        // the whole process, not just this activity.
        finish();
        // Run pending finalizers before the process exits
        System.runFinalization();
        System.exit(0);
    }

    @NonNull
    protected final View getContentRootView() {
        // Tries appcompat's known content containers in order, then the first FitWindowsViewGroup
        // in the decor, and finally the decor view itself, so the result is never null.
        View view = findViewById(R.id.decor_content_parent);

        if (view == null) {
            view = findViewById(androidx.appcompat.R.id.action_bar_root);
        }

        if (view == null) {
            view = findFitWindowsView(getWindow().getDecorView());
        }

        if (view == null) {
            view = getWindow().getDecorView();
        }

        return view;
    }

    /**
     * @return whether the activity is between onResume and onPause
     */
    @CallSuper
    public final boolean isResumed2() {
        // True from onMAMResume to onMAMPause. It is set before the FIPS check, so it is true even
        // when resume returns early.
        return resumed;
    }

    public boolean isLoadingShown() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void startLoading(int stringId) {
        Logger.verbose(Logger.LoggerModule.JABBER, this, "startLoading", null);
        // Only one dialog exists at a time: while one is showing, a call with another id is
        // ignored and the first message stays.
        if (!isLoadingShown()) {
            progressDialog = DialogUtils.showLoadingDialog(this, stringId);
            progressStringId = stringId;
        }
    }

    public void stopLoading() {
        Logger.verbose(Logger.LoggerModule.JABBER, this, "stopLoading", null);
        if (isLoadingShown()) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "dismiss progressDialog", null);
            // The dialog and its id are cleared together, so a later startLoading builds a fresh
            // dialog and a saved state records 0.
            progressDialog.dismiss();
            progressDialog = null;
            progressStringId = 0;
        }
    }

    public final boolean isBackHandledByFragment() {
        // True when some attached fragment reports isStateSatisfied, which makes onBackPressed
        // skip the default back action.
        return FragmentCompatHelper.anyFragmentHandlesBack(getSupportFragmentManager());
    }

    @Override
    public void finish() {
        KeyboardUtils.hideKeyboard(this);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // When a fragment takes the back press, neither the log nor super runs, so nothing is
        // finished or popped here.
        if (!isBackHandledByFragment()) {
            Logger.info(Logger.LoggerModule.LIFECYCLE, "BaseActivity", "onBackPressed", "[Jabber].[UI_ACTION].[BACK]");
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        logOrientation(config, "onConfigurationChanged");
    }

    @CallSuper
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // On FIPS failure the up button and the orientation log are skipped.
        if (FipsUtils.isFipsModeFailed()) {
            return;
        }

        setupHomeUpButton();
        logOrientation(getResources().getConfiguration(), "onCreate");
    }

    @CallSuper
    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Dismisses any showing loading dialog so it does not outlive the activity's window.
        stopLoading();
    }

    @CallSuper
    @Override
    public void onMAMPause() {
        super.onMAMPause();
        Logger.debug(Logger.LoggerModule.JABBER, BaseActivity.class, "onPause", "Activity: %s", this);
        resumed = false;
    }

    @CallSuper
    @Override
    public void onMAMResume() {
        super.onMAMResume();
        Logger.debug(Logger.LoggerModule.JABBER, BaseActivity.class, "onResume", "Activity: %s", this);
        resumed = true;
        if (FipsUtils.isFipsModeFailed()) {
            return;
        }

        // Hands this activity to DialogController as its current context, then asks
        // CertAlertManager to show any queued dialogs.
        DialogController.getInstance().switchContext(this);
        CertAlertManager.getInstance().showQueuedDialogs();

        // scheduleCheckResult runs only while JabberSSOBrowser.enabled is set.
        if (JabberSSOBrowser.enabled) {
            SSOActivity.scheduleCheckResult();
        }
    }

    @CallSuper
    @Override
    public void onMAMSaveInstanceState(@NonNull Bundle outState) {
        // progressStringId is 0 when no loading dialog is shown, and onRestoreInstanceState treats
        // 0 as nothing to restore.
        outState.putInt("PROGRESS_DIALOG_STRING_ID", progressStringId);
        super.onMAMSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int progressDialogStringId = savedInstanceState.getInt("PROGRESS_DIALOG_STRING_ID", 0);
        // Example: an activity recreated on rotation while showing loading message id N shows a
        // new dialog with N; a saved 0 shows nothing.
        if (progressDialogStringId > 0) {
            startLoading(progressDialogStringId);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // If super did not handle the up navigation, the activity finishes with its transition.
        // True is returned either way, so the event always counts as handled.
        if (!super.onSupportNavigateUp()) {
            supportFinishAfterTransition();
        }
        return true;
    }
}
