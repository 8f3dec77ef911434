// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * One event a service raised: which service, its code, and what the client should do about it.
 */
public class ServiceEvent {
    private final long serviceId;
    private final long code;
    private final ActionType eventAction;

    public ServiceEvent(long serviceId, long code, ActionType eventAction) {
        this.serviceId = serviceId;
        this.code = code;
        this.eventAction = eventAction == null ? ActionType.None : eventAction;
    }

    public long getServiceId() {
        return serviceId;
    }

    public long getCode() {
        return code;
    }

    public ActionType getEventAction() {
        return eventAction;
    }

    @Override
    public String toString() {
        return "ServiceEvent{serviceId=" + serviceId + ", code=" + code + ", action=" + eventAction + "}";
    }
}
