/*
 * Builds telemetry event nodes and hands them to a TelemetryService, either through instance
 * methods or, for the static report methods, through the telemetry helper reached via the
 * JcfServiceManager singleton. Construction registers the instance on the default EventBus, so
 * posted WearEventInfo objects reach onEvent on the main thread and are turned into nodes by
 * sendWearEvent. Every node-based send first asks the service for an empty node and does nothing
 * if it gets null, then attaches attributes and sends the node under a fixed or event-mapped name.
 * Voicemail counters and the mobile network interface type are passed straight through to the
 * service.
 */
package com.cisco.jabber.service.telemetry;

import com.cisco.jabber.jcf.telemetryservicemodule.MobileNetworkInterfaceType;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryEventNode;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import telemetry.TelemetryEvent;

public class TelemetryReporter {
    private final TelemetryService telemetryService;


    public TelemetryReporter(TelemetryService telemetryService) {
        this.telemetryService = telemetryService;
        // From here on, any WearEventInfo posted to the default bus is delivered to onEvent below.
        EventBus.getDefault().register(this);
    }

    /**
     * Null wearId and wearModel are left out of the node rather than attached as empty. eventType
     * is dereferenced without a check, so it must be non-null.
     */
    private void sendWearEvent(final WearEventInfo wearEventInfo) {
        TelemetryEventNode node = telemetryService.createEmptyNode();
        if (node != null) {
            node.attachString("WearEvent", wearEventInfo.eventType.toString());
            if (wearEventInfo.wearId != null) {
                node.attachString("WearId", wearEventInfo.wearId);
            }

            if (wearEventInfo.wearModel != null) {
                node.attachString("WearModel", wearEventInfo.wearModel);
            }

            telemetryService.sendEvent(node, "j4a_wear");
        }
    }

    /**
     * The timestamp is the wall-clock time in milliseconds since the epoch, sent as its decimal
     * string; the start, end and signed-in reports all share this format.
     */
    public static void reportAppInUseEnd() {
        JcfServiceManager.getInstance().getTelemetryServiceHelper().reportValue("app_in_use_end", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * The flag is sent as the text "true" or "false".
     */
    public static void reportAppCrashed(boolean isCrashed) {
        JcfServiceManager.getInstance().getTelemetryServiceHelper().reportValue("app_crashed", String.valueOf(isCrashed));
    }

    public static void reportAppInUseStart() {
        JcfServiceManager.getInstance().getTelemetryServiceHelper().reportValue("app_in_use_start", String.valueOf(System.currentTimeMillis()));
    }

    public static void reportSignedIn() {
        JcfServiceManager.getInstance().getTelemetryServiceHelper().reportValue("signed_in", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Sends a single rate_event attribute under j4a_rate, and is skipped entirely when no node can
     * be created.
     */
    public void sendRateEvent(final String rateEvent) {
        TelemetryEventNode node = telemetryService.createEmptyNode();
        if (node != null) {
            node.attachString("rate_event", rateEvent);
            telemetryService.sendEvent(node, "j4a_rate");
        }
    }

    /**
     * The event's name goes in as the action attribute and its properties as a nested attributes
     * node. The whole node is sent under event.mappedName, not under event.name.
     */
    public void sendUserAction(TelemetryEvent event) {
        String intuneEventName = event.mappedName;
        TelemetryEventNode node = telemetryService.createEmptyNode();
        if (node != null) {
            node.attachString("action", event.name);

            // An empty property map adds no attributes child at all.
            if (!event.properties.isEmpty()) {
                TelemetryEventNode attributeNode = telemetryService.createEmptyNode();

                Iterator<Map.Entry<String, Object>> iterator = event.properties.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String keyName = entry.getKey();
                    Object value = entry.getValue();
                    // Only String, Boolean and Integer values are attached; any other type,
                    // including a null value, is skipped without notice. Booleans are passed as
                    // text, e.g. true becomes "true".
                    if (value instanceof String)
                        attributeNode.attachString(keyName, String.valueOf(entry.getValue()));
                    else if (value instanceof Boolean)
                        attributeNode.attachBoolean(keyName, String.valueOf((Boolean) value));
                    else if (value instanceof Integer)
                        attributeNode.attachInteger(keyName, (Integer) value);
                }

                node.attachNode("attributes", attributeNode);
            }

            telemetryService.sendEvent(node, intuneEventName);
        }
    }

    public void setMobileNetworkInterfaceType(MobileNetworkInterfaceType type) {
        telemetryService.setMobileNetworkInterfaceType(type);

        // Logged only after the service has been given the new type.
        Logger.info(Logger.LoggerModule.JABBER, this, "setMobileNetworkInterfaceType", "MobileNetworkInterfaceType %s", type);

    }

    public void incrementUnsecurePlayedVoicemail() {
        // Both voicemail counters use the voicemail group with an empty middle argument and differ
        // only in the final key.
        telemetryService.incrementInteger("voicemail", "", "unsecure_played");
    }

    public void incrementSecurePlayedVoicemail() {
        telemetryService.incrementInteger("voicemail", "", "secure_played");
    }

    /**
     * Runs on the main thread; null events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WearEventInfo event) {
        if (event != null) {
            sendWearEvent(event);
        }
    }

}
