// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telemetryservicemodule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one telemetry event (or of a nested part of one), in the order attached.
 */
public class TelemetryEventNode {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    TelemetryEventNode() {
    }

    public synchronized void attachString(String key, String value) {
        fields.put(key, value == null ? "" : value);
    }

    /**
     * The value comes as text ("true" or "false").
     */
    public synchronized void attachBoolean(String key, String value) {
        fields.put(key, Boolean.parseBoolean(value));
    }

    public synchronized void attachInteger(String key, int value) {
        fields.put(key, value);
    }

    public synchronized void attachNode(String key, TelemetryEventNode node) {
        fields.put(key, node);
    }

    /**
     * The fields as a JSON object.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            if (value instanceof String) {
                sb.append(quote((String) value));
            } else {
                sb.append(value);
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
