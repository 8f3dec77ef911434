/*
 * An immutable pair of a config key and its new value, matched against other keys without regard
 * to case.
 */
package com.cisco.jabber.service.config.delegate;

/**
 * Posted on the event bus when the value of one config key changes. Config keys are compared
 * without regard to case.
 */
public class ConfigChangedEvent {
    private final String key;
    private final String value;

    public ConfigChangedEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** Whether this event is about the given config key. */
    public boolean hasKey(String keyName) {
        // A null key never matches. A null argument is false too, since equalsIgnoreCase returns
        // false for null. Key "Foo" matches hasKey("foo").
        return key != null && key.equalsIgnoreCase(keyName);
    }

    @Override
    public String toString() {
        return "ConfigChangedEvent{key=" + key + ", value=" + value + "}";
    }
}
