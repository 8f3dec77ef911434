/*
 * Static entry points that build a TelemetryEvent from a name and optional properties, then hand
 * it to the telemetry client held by the service manager's helper.
 */
package telemetry;

import com.cisco.jabber.service.JcfServiceManager;

import java.util.Map;

public class TelemetryReporter {
    public static void sendEvent(String eventName) {
        TelemetryEvent myEvent = new TelemetryEvent(eventName);
        JcfServiceManager.getInstance().getTelemetryServiceHelper().getTelemetryClient().logEvent(myEvent);
    }

    public static void sendEventWithValue(String eventName, String paramName, String paramValue) {
        TelemetryEvent myEvent = new TelemetryEvent(eventName);
        myEvent.addProperty(paramName, paramValue);
        JcfServiceManager.getInstance().getTelemetryServiceHelper().getTelemetryClient().logEvent(myEvent);
    }

    public static void sendEventWithProperties(String eventName, Map<String,String> params) {
        TelemetryEvent myEvent = new TelemetryEvent(eventName);
        // A null params map throws NullPointerException here, before anything is logged; an empty
        // map logs the event with no properties.
        for (Map.Entry<String,String> entry : params.entrySet()) {
            myEvent.addProperty(entry.getKey(), entry.getValue());
        }
        JcfServiceManager.getInstance().getTelemetryServiceHelper().getTelemetryClient().logEvent(myEvent);
    }

    public static void sendTelemetryEvent( TelemetryEvent tmyEvent) {
        // A null event is silently dropped.
        if (tmyEvent != null) {
            JcfServiceManager.getInstance().getTelemetryServiceHelper().getTelemetryClient().logEvent(tmyEvent);
        }
    }
}
