// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Told when the list of service events changes: the whole list, then the events just added.
 */
public class SystemServiceObserver {
    public SystemServiceObserver() {
    }

    public void OnServiceEventsChanged(ServiceEventVector serviceEvents, ServiceEventVector newEvents) {
    }
}
