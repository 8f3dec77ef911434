/*
 * Requests location permission for emergency location support, once per request cycle and only
 * while a policy flag is on, telephony is connected and the permission is missing. checkPermission
 * creates the static task, and requestLocationPermission then either shows an explanation dialog
 * or attaches a view-less fragment that launches the system prompt. The fragment reports back
 * through onRequestPermissionsResult, which clears the request on a grant or a final denial, or
 * shows the explanation once. When the app is not active on HomeActivity2, a main-thread runnable
 * finishes the task through the dialog controller's message bus instead. The static task and
 * timeoutRunnable are the state shared by all these steps.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.taskqueue.RequestLocationPermissionTask;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;

import kotlin.Unit;
import app.lifecycle.DialogController;
import app.startup.DialogUtils;

public class LocationPermissionHelper {

    /**
     * Main-looper handler, so the timeout check runs on the UI thread whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a request cycle is active; it blocks new cycles in checkPermission and
     * carries the explanation dialog status.
     */
    private static RequestLocationPermissionTask task;
    /**
     * Created once by getTimeoutRunnable and reused, so removeCallbacks can cancel the same
     * instance that was posted.
     */
    private static Runnable timeoutRunnable;

    /**
     * Creates a location permission request task and requests the permission when the E911
     * location policy is enabled, telephony is connected and the permission is not granted yet.
     */
    public static void checkPermission() {
        // The guards run in order; the first one that fails logs its reason and returns before
        // task is set.
        if (task != null) {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, LocationPermissionHelper.class,
                    "checkPermission", "Not create task due to task has been created.");
            return;
        }

        if (!isPolicyEnabled()) {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, LocationPermissionHelper.class,
                    "checkPermission", "Not create task due to policy disabled.");
            return;
        }

        // Status 2001 is the value TelephonyUtil reports as connected.
        if (JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet()
                .getStatus() != 2001) {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, LocationPermissionHelper.class,
                    "checkPermission", "Not create task due to telephony not connected.");
            return;
        }

        if (hasPermission()) {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, LocationPermissionHelper.class,
                    "checkPermission", "Not create task due to permission already granted.");
            return;
        }

        Logger.debug(Logger.LoggerModule.LIFECYCLE, LocationPermissionHelper.class,
                "checkPermission", "create a new RequestLocationPermissionTask");
        task = new RequestLocationPermissionTask();
        requestLocationPermission();
    }

    private static boolean isPolicyEnabled() {
        // Either config flag enables the request; a missing key defaults to the string "false".
        boolean isOnPremEnabled = Boolean.parseBoolean(JcfServiceManager.getInstance().getConfigManager()
                .getConfig("EnableE911OnPremLocationPolicy", "false"));
        boolean isEdgeEnabled = Boolean.parseBoolean(JcfServiceManager.getInstance().getConfigManager()
                .getConfig("EnableE911EdgeLocationPolicy", "false"));
        return isOnPremEnabled || isEdgeEnabled;
    }

    private static boolean hasPermission() {
        return PermissionUtils.hasPermissions(JabberApplication.getApplication(), PermissionUtils.locationPermissions);
    }

    /**
     * Ends the cycle: clearing task lets checkPermission start again, and any pending timeout
     * check and the queued bus task are removed.
     */
    private static void clearRequest() {
        task = null;
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
        DialogController.getInstance().getMessageBus().removeTask("request_location_permission");
    }

    public static void onRequestPermissionsResult(Activity activity, boolean granted) {
        if (granted) {
            Logger.info(Logger.LoggerModule.JABBER, LocationPermissionHelper.class,
                    "onRequestPermissionsResult", "Location Permission is granted");
            clearRequest();
        } else if (task != null && !task.isExplanationDlgShown() && PermissionUtils.shouldShowRationale(activity,
                PermissionUtils.locationPermissions)) {
            // On a first denial where a rationale is wanted, the explanation is shown. Once the
            // dialog is marked shown, a later denial reaches the else branch and clears the
            // request.
            showExplanationDialog(activity);
        } else {
            Logger.info(Logger.LoggerModule.JABBER, LocationPermissionHelper.class,
                    "onRequestPermissionsResult", "Location Permission is denied");
            clearRequest();
        }
    }

    public static void requestLocationPermission() {
        /*
         * Someone might call it when app is not in active. Post a
         * check to finish RequestLocationPermissionTask.
         */
        if (!JabberUtils.isJabberActive() ||
                !(JabberApplication.getCurrentActivity() instanceof HomeActivity2)) {
            // With the app not active or not on HomeActivity2 no prompt can be shown, so the
            // posted runnable finishes the task instead.
            postTimeoutCheck();
            return;
        }

        HomeActivity2 activity = (HomeActivity2) JabberApplication.getCurrentActivity();
        Logger.debug(Logger.LoggerModule.LIFECYCLE, LocationPermissionHelper.class,
                "requestLocationPermission", "current Activity is home activity, "
                        + "try to request location permission");

        // Evaluates as (task showing explanation) || rationale wanted, so a dialog already marked
        // SHOWING is shown again rather than going straight to the system prompt.
        if (task != null && task.isExplanationDlgShowing() || PermissionUtils.shouldShowRationale(activity,
                PermissionUtils.locationPermissions)) {
            showExplanationDialog(activity);
        } else {
            showFragment(activity);
        }
    }

    /**
     * View-less fragment that owns the permission launcher, forwards the result and then removes
     * itself.
     */
    public static class LocationPermissionFragment extends Fragment {

        /**
         * Registered in a field initializer, so the launcher exists before onCreate calls launch.
         */
        private final ActivityResultLauncher<String[]> permissionLauncher =
                PermissionUtils.registerFragmentPermissionLauncher(this, this::onPermissionResult);

        private Unit onPermissionResult(Boolean granted) {
            LocationPermissionHelper.onRequestPermissionsResult(requireActivity(), granted);
            // State-loss commit, so removal still goes through if the result arrives after the
            // activity saved its state.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            return Unit.INSTANCE;
        }

        static void attachTo(FragmentActivity activity) {
            // A finishing activity gets no fragment, so no system prompt appears.
            if (!activity.isFinishing()) {
                activity.getSupportFragmentManager().beginTransaction().add(new LocationPermissionFragment(),
                        "RequestLocationPermissionFragment").commitAllowingStateLoss();
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment restored from saved state does not launch again, so recreating the
            // activity does not repeat the prompt.
            if (savedInstanceState == null) {
                permissionLauncher.launch(PermissionUtils.locationPermissions);
            }
        }
    }

    private static void showFragment(Activity activity) {
        // Activities of other types are ignored without any log.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity)activity;
            LocationPermissionFragment.attachTo(fragmentActivity);
        }
    }

    private static void postTimeoutCheck() {
        // Posted with no delay, so it runs on the next main-loop pass after the current work.
        mainHandler.post(getTimeoutRunnable());
    }

    private static Runnable getTimeoutRunnable() {
        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Acts only while a cycle is active; after clearRequest it does nothing.
                    if (task != null) {
                        DialogController.getInstance().getMessageBus().finishTask(task);
                    }
                }
            };
        }
        return timeoutRunnable;
    }

    private static void showExplanationDialog(final Activity activity) {
        Logger.info(Logger.LoggerModule.JABBER, LocationPermissionHelper.class,
                "showExplanationDlg", "");
        DialogUtils.showTwoButtonDialog(activity,
                activity.getString(R.string.location_permission_title),
                activity.getString(R.string.location_permission_msg),
                R.string.ldap_account_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info(Logger.LoggerModule.JABBER, LocationPermissionHelper.class,
                                "ExplanationDlg::onClick()",
                                "'OK' button is clicked,user choose to try again");
                        // Marking SHOWN makes onRequestPermissionsResult treat a further denial as
                        // final.
                        if (task != null) {
                            task.setExplanationDlgStatus(RequestLocationPermissionTask.ExplanationDlgStatus.SHOWN);
                        }
                        // The pending check and queued bus task are dropped before retrying, so
                        // they cannot finish the task while the new prompt is up.
                        if (timeoutRunnable != null) {
                            mainHandler.removeCallbacks(timeoutRunnable);
                        }
                        DialogController.getInstance().getMessageBus().removeTask("request_location_permission");
                        showFragment(activity);
                    }
                }, null).show();

        // Post a check in case anything fails while the dialog is showing.
        if (task != null) {
            // SHOWING is the status requestLocationPermission checks when it shows this dialog
            // again instead of the system prompt.
            task.setExplanationDlgStatus(RequestLocationPermissionTask.ExplanationDlgStatus.SHOWING);
        }
        postTimeoutCheck();
    }
}
