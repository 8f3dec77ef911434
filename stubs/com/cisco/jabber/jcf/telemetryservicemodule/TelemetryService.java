// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telemetryservicemodule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects telemetry events in memory, each with the common fields the client callbacks give and
 * the current network type, and keeps named counters.
 */
public class TelemetryService {
    private static final String[] COMMON_FIELDS = {"osVersion", "productName", "productVersion", "platformInfo",
        "isDeveloperVersion"};

    private final List<TelemetryClientCallback> clientCallbacks = new ArrayList<>();
    private final List<String> sentEvents = new ArrayList<>();
    private final Map<String, Integer> counters = new LinkedHashMap<>();
    private MobileNetworkInterfaceType networkType = MobileNetworkInterfaceType.Unknown;

    public TelemetryService() {
    }

    public TelemetryEventNode createEmptyNode() {
        return new TelemetryEventNode();
    }

    public synchronized void registerClientCallbacks(TelemetryClientCallback callback) {
        if (callback != null && !clientCallbacks.contains(callback)) {
            clientCallbacks.add(callback);
        }
    }

    public synchronized void setMobileNetworkInterfaceType(MobileNetworkInterfaceType type) {
        networkType = type == null ? MobileNetworkInterfaceType.Unknown : type;
    }

    /**
     * Records the event under its name, with the common fields and the network type added.
     */
    public void sendEvent(TelemetryEventNode node, String eventName) {
        if (node == null) {
            return;
        }
        List<TelemetryClientCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(clientCallbacks);
        }
        TelemetryEventNode event = new TelemetryEventNode();
        event.attachString("eventName", eventName);
        for (String field : COMMON_FIELDS) {
            for (TelemetryClientCallback callback : callbacks) {
                String value = callback.getValueForCommonDataField(field);
                if (value != null && !value.isEmpty()) {
                    event.attachString(field, value);
                    break;
                }
            }
        }
        synchronized (this) {
            event.attachString("networkType", networkType.name());
        }
        event.attachNode("data", node);
        synchronized (this) {
            sentEvents.add(event.toString());
        }
    }

    public synchronized void incrementInteger(String category, String subCategory, String name) {
        String key = category + "/" + subCategory + "/" + name;
        Integer count = counters.get(key);
        counters.put(key, count == null ? 1 : count + 1);
    }

    /**
     * The events sent so far, each as JSON, oldest first.
     */
    public synchronized List<String> getSentEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sentEvents));
    }

    public synchronized int getCounter(String category, String subCategory, String name) {
        Integer count = counters.get(category + "/" + subCategory + "/" + name);
        return count == null ? 0 : count;
    }
}
