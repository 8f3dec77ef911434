/*
 * Connects the app to the framework's telemetry service. initialize fetches the service into the
 * inherited payload field and, when the service is present, registers a callback that answers
 * common-data queries such as OS version and device model. getTelemetryClient wraps that payload
 * in a client on first use, and reportValue sends single key-value events straight through the
 * service. Both depend on initialize having run first; otherwise they work against a missing
 * service.
 */
package telemetry;

import android.os.Build;
import android.text.TextUtils;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryClientCallback;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryEventNode;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

import app.service.ServiceComponent;

/**
 * Telemetry Service Helper
 */

public class TelemetryServiceHelper extends ServiceComponent<TelemetryService> {
    private com.cisco.jabber.service.telemetry.TelemetryClient telemetryClient;

    /**
     * Static, so every helper instance registers the same callback object.
     */
    private static final TelemetryClientCallback commonDataCallback = new TelemetryClientCallback() {
        @Override public String getValueForCommonDataField(String key) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "get common data",
                    "key = %s", key);

            // Keys not matched below yield an empty string; a null key would throw
            // NullPointerException at the first equalsIgnoreCase call.
            String value = "";
            if(key.equalsIgnoreCase("osVersion")) {
                value = "Android " + Build.VERSION.RELEASE;
            }
            else if (key.equalsIgnoreCase("productName")) {
                value = "J4A_Intune";
                if (TextUtils.isEmpty(value)) {
                    value = "J4A";
                }
            }
            else if (key.equalsIgnoreCase("productVersion")) {
                value = JabberUtils.getAppVersion();
            }
            else if(key.equalsIgnoreCase("platformInfo")) {
                value = Build.MODEL;
            }
            else if (key.equalsIgnoreCase("isDeveloperVersion")) {
                // Returned as the text "true" or "false", not as a boolean.
                value = JabberUtils.isFeatureDisabled() ? "true": "false";
            }

            Logger.info(Logger.LoggerModule.JABBER, this, "get common data",
                    "value = %s", value);
            return value;
        }
    };

    public TelemetryServiceHelper(final JcfServiceManager serviceManager) {
        super(serviceManager);
    }

    private void registerCallbacks() {
        Logger.info(Logger.LoggerModule.JABBER, this, "register client call back",
                "register callback");

        payload.registerClientCallbacks(commonDataCallback);
    }

    @Override protected void initialize() {
        // A null result leaves the callback unregistered and makes reportValue a no-op.
        payload = SFHelper.getTelemetryService();

        if (payload != null) {
            registerCallbacks();
        }
    }

    /** The framework's telemetry service; null when it could not be obtained. */
    public TelemetryService getTelemetryService() {
        return payload;
    }

    public com.cisco.jabber.service.telemetry.TelemetryClient getTelemetryClient() {
        // Created once from whatever payload holds at the first call and reused afterward, so a
        // later change to payload does not reach the cached client.
        if (telemetryClient == null) {
            telemetryClient = new com.cisco.jabber.service.telemetry.TelemetryClient(
                    payload);
        }

        return telemetryClient;
    }

    /**
     * Sends one usage value as its own event, named by the key. Nothing is sent before the
     * service exists.
     */
    public void reportValue(String key, String value) {
        if (payload == null) {
            return;
        }
        TelemetryEventNode node = payload.createEmptyNode();
        // If the service returns a null node, the event is skipped without error.
        if (node != null) {
            node.attachString(key, value);
            payload.sendEvent(node, key);
        }
    }
}
