package app.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.compat.ActivityFinder;
import app.compat.AudioRouteState;
import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.droid.JabberApplication;

public class DynamicUIUtil {



    @NonNull
    public static Context getAppContext() {
        return JabberApplication.requireInstance();
    }

    static boolean isHomeActivity(Activity activity) {
        return activity instanceof HomeActivity2;
    }

    public static boolean isInHomeActivity(Fragment currentFragment) {
        return isHomeActivity(currentFragment.getActivity());
    }

    /**
     *
     * @return  true for tablet device
     */
    public static boolean isTabletDevice() {
        // Device-wide check using application resources. Unlike isTablet(Context), it is also true
        // when AudioRouteState forces the tablet layout.
        return getAppContext().getResources().getBoolean(R.bool.tablet) || AudioRouteState.isTabletLayoutForced();
    }

    /**
     * DO NOT pass Application context, you may be want call DynamicUIUtil.isTablet() without argument
     *
     * @param context specific the Activity other context
     * @throws IllegalArgumentException context is Application Context
     *
     * @return true for tablet  context(likely HomeActivity) and its UI
     */
    public static boolean isTablet(@NonNull Context context) {
        // The application context is rejected by identity. An activity's resources follow its own
        // configuration.
        if (context == context.getApplicationContext()) {
            throw new IllegalArgumentException("must not be application context, you may be want call DynamicUIUtil.isTablet()");
        }
        return context.getResources().getBoolean(R.bool.tablet);
    }

    /**
     * check the view context for tablet device
     *
     * @param view the entity view
     * @return true if view's context is tablet
     */
    public static boolean isTabletView(@NonNull View view) {
        return isTablet(view.getContext());
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void lockPortraitOnPhone(Activity activity) {
        // Only phones are locked; tablets keep their requested orientation.
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * True when the context's screen is large enough for the tablet layout. Needs an Activity
     * context, like isTablet.
     */
    public static boolean isLargeScreen(@NonNull Context context) {
        return isTablet(context);
    }

    /**
     * True when the screen shows two panes side by side (the tablet layout); a context that is not
     * an Activity has no screen and gives false.
     */
    public static boolean isDualPane(@NonNull Context context) {
        Activity activity = ActivityFinder.findActivity(context);
        return activity != null && isTablet(activity);
    }

    /**
     * True when the fragment shares the screen with another pane.
     */
    public static boolean isMultiColumn(@NonNull Fragment fragment) {
        Activity activity = fragment.getActivity();
        return activity != null && isDualPane(activity);
    }

}
