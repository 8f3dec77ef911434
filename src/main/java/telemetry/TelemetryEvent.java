/*
 * Holds one event's raw name, its grouped name computed once at construction, and a mutable map of
 * properties added before the event is logged.
 */
package telemetry;

import java.util.HashMap;

public class TelemetryEvent {

    public String name;
    public String mappedName;
    public HashMap<String, Object> properties;

    public TelemetryEvent(String name) {
        properties = new HashMap<String, Object>();
        this.name = name;
        this.mappedName = EventNameMapper.mapEventName(name);
    }

    public void addProperty(String key, Object propValue) {
        properties.put(key, propValue);
    }
}
