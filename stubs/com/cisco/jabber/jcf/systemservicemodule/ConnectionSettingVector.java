// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of ConnectionSetting values.
 */
public class ConnectionSettingVector {
    private final List<ConnectionSetting> items = new ArrayList<>();

    public ConnectionSettingVector() {
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(ConnectionSetting value) {
        items.add(value);
    }

    public ConnectionSetting get(int index) {
        return items.get(index);
    }
}
