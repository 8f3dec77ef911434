// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.configservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * One config key and its value ("" until set). Observers are told when the value changes.
 */
public class ConfigValue {
    private final String key;
    private final List<ConfigValueObserver> observers = new ArrayList<>();
    private String value = "";
    private boolean defined;

    ConfigValue(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public synchronized String getValue() {
        return value;
    }

    public synchronized void addObserver(ConfigValueObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(ConfigValueObserver observer) {
        observers.remove(observer);
    }

    /**
     * Sets the value; observers hear of it only when it really changed.
     */
    void update(String newValue, boolean nowDefined) {
        String next = newValue == null ? "" : newValue;
        boolean valueChanged;
        boolean definedChanged;
        List<ConfigValueObserver> copy;
        synchronized (this) {
            valueChanged = !next.equals(value);
            definedChanged = defined != nowDefined;
            value = next;
            defined = nowDefined;
            copy = new ArrayList<>(observers);
        }
        for (ConfigValueObserver observer : copy) {
            if (definedChanged) {
                observer.OnisDefinedChanged();
            }
            if (valueChanged) {
                observer.OnValueChanged();
            }
            if (valueChanged || definedChanged) {
                observer.OnInfoChanged();
            }
        }
    }
}
