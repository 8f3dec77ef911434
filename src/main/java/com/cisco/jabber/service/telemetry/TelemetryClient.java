/*
 * Turns a TelemetryEvent's property map into a framework TelemetryEventNode, choosing an attach
 * call by each value's type, and then sends the node under event.mappedName. A null event, or a
 * null node from createEmptyNode, ends the call without sending anything.
 */
package com.cisco.jabber.service.telemetry;

import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryEventNode;
import com.cisco.jabber.jcf.telemetryservicemodule.TelemetryService;

import java.util.Map;

import telemetry.TelemetryEvent;

/**
 * Sends the app's telemetry events to the framework's telemetry service, under each event's mapped
 * name. Without a service (not started yet) events are dropped.
 */
public class TelemetryClient {
    private final TelemetryService service;

    public TelemetryClient(TelemetryService service) {
        this.service = service;
    }

    public void logEvent(TelemetryEvent event) {
        if (service == null || event == null) {
            return;
        }
        TelemetryEventNode node = service.createEmptyNode();
        if (node == null) {
            return;
        }
        // Properties are attached in the map's iteration order.
        for (Map.Entry<String, Object> property : event.properties.entrySet()) {
            Object value = property.getValue();
            // Integer values keep their type, and Boolean values go to the boolean attach as the
            // text "true" or "false". Everything else is attached as a string, including Long
            // values and null, which String.valueOf turns into "null".
            if (value instanceof Integer) {
                node.attachInteger(property.getKey(), (Integer) value);
            } else if (value instanceof Boolean) {
                node.attachBoolean(property.getKey(), value.toString());
            } else {
                node.attachString(property.getKey(), String.valueOf(value));
            }
        }
        service.sendEvent(node, event.mappedName);
    }
}
