/*
 * Link that opens a network diagnostic screen chosen by the app's current mode. It also sends a
 * telemetry event that records which service was diagnosed. The span delegates to the static
 * startNetworkDiagnose, which can also be called directly with an activity.
 */
package app.ui.links;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.system.networkdiagnose.ImpNetworkDiagnoseActivity;
import com.cisco.jabber.system.networkdiagnose.TelephonyNetworkDiagnoseActivity;
import com.cisco.jabber.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import app.compat.ActivityFinder;
import telemetry.TelemetryReporter;

public class NetworkDiagnoseSpan extends ColoredLinkSpan {
    public NetworkDiagnoseSpan() {
        super(Color.rgb(211, 85, 69));
    }

    @Override
    public void onClick(View widget) {
        // Whatever findActivity returns is checked in startNetworkDiagnose, null included.
        startNetworkDiagnose(ActivityFinder.findActivity(widget));
    }

    /**
     * Opens the network diagnose screen for the current service.
     * The calling activity must be a FragmentActivity; otherwise only a log entry is written.
     *
     * @param activity calling activity.
     */
    public static void startNetworkDiagnose(Activity activity) {
        if (activity instanceof FragmentActivity) {
            Map<String, String> properties = new HashMap<>();
            // Every call through here records FALSE for diagnose_after_signed_in.
            properties.put("diagnose_after_signed_in", "FALSE");
            Intent intent;
            // Phone mode opens the telephony diagnostic with auth_id 2100. Otherwise the IM
            // diagnostic gets 1201 or 1200, depending on the server-type check.
            if (JcfServiceManager.getInstance().getLifeCycleManager().isPhoneMode()) {
                intent = new Intent(activity, TelephonyNetworkDiagnoseActivity.class);
                intent.putExtra("auth_id", 2100);
                properties.put("diagnose_service", "PHONE");
            } else {
                intent = new Intent(activity, ImpNetworkDiagnoseActivity.class);
	            if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isWebExServer()) {
		            intent.putExtra("auth_id", 1201);
		            properties.put("diagnose_service", "WebEx");
	            } else {
		            intent.putExtra("auth_id", 1200);
		            properties.put("diagnose_service", "CUP");
	            }
            }
            // The event is sent before the screen starts, so it is recorded even if startActivity
            // then throws.
            TelemetryReporter.sendEventWithProperties("diagnose_error", properties);
            activity.startActivity(intent);
        } else {
            // The log names the class of the wrong activity, or a placeholder when there is no
            // activity.
            Logger.error(Logger.LoggerModule.JABBER, NetworkDiagnoseSpan.class, "startDiagnoseActivity",
                    "wrong activity, should be FragmentActivity, this offending activity is: %s",
                    (activity != null) ? activity.getClass() : "null activity !!");
        }
    }
}
