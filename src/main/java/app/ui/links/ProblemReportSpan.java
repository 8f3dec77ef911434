/*
 * Link that starts a problem report from the activity hosting the clicked view. If that activity
 * is not a FragmentActivity, it logs an error instead.
 */
package app.ui.links;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cisco.jabber.system.prt.ReportUtil;
import com.cisco.jabber.utils.Logger;

import app.compat.ActivityFinder;

public class ProblemReportSpan extends ColoredLinkSpan {
    public ProblemReportSpan() {
        super(Color.rgb(211, 85, 69));
    }

    @Override
    public void onClick(View widget) {
        Activity activity = ActivityFinder.findActivity(widget);
        // instanceof is false for null, so a view with no activity also falls through to the error
        // log.
        if (activity instanceof FragmentActivity) {
            ReportUtil.report((FragmentActivity) ActivityFinder.findActivity(widget));
        } else {
            Logger.error(Logger.LoggerModule.JABBER, this, "onClick",
                    "wrong activity, should be FragmentActivity, this offending activity is: %s",
                    (activity != null) ? activity.getClass() : "null activity !!");
        }
    }
}
