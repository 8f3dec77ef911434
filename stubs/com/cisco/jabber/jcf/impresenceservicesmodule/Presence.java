// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import java.util.ArrayList;
import java.util.List;

/**
 * The presence of one contact (or one presence option): a state, a custom message and an IM state. The presence
 * service changes it and tells its observers.
 */
public class Presence {
    private PresenceState state = PresenceState.Unknown;
    private String customMessage = "";
    private String outOfOfficeString = "";
    private IMState instantMessagingState = IMState.Offline;
    private final List<PresenceObserver> observers = new ArrayList<>();

    public Presence() {
    }

    Presence(PresenceState state, String customMessage) {
        this.state = state;
        this.customMessage = customMessage == null ? "" : customMessage;
        this.instantMessagingState = imStateOf(state);
    }

    static IMState imStateOf(PresenceState state) {
        return state == PresenceState.Unavailable || state == PresenceState.Unknown ? IMState.Offline : IMState.Online;
    }

    public PresenceState getState() {
        return state;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public String getOutOfOfficeString() {
        return outOfOfficeString;
    }

    public IMState getInstantMessagingState() {
        return instantMessagingState;
    }

    public void addObserver(PresenceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(PresenceObserver observer) {
        observers.remove(observer);
    }

    /** Sets state and messages; returns whether anything changed (observers have been told then). */
    boolean update(PresenceState newState, String newCustomMessage, String newOutOfOffice) {
        String message = newCustomMessage == null ? "" : newCustomMessage;
        String outOfOffice = newOutOfOffice == null ? "" : newOutOfOffice;
        boolean stateChanged = newState != state;
        boolean infoChanged = !message.equals(customMessage) || !outOfOffice.equals(outOfOfficeString);
        state = newState;
        customMessage = message;
        outOfOfficeString = outOfOffice;
        instantMessagingState = imStateOf(newState);
        for (PresenceObserver observer : new ArrayList<>(observers)) {
            if (stateChanged) {
                observer.OnStateChanged();
            }
            if (infoChanged) {
                observer.OnInfoChanged();
            }
        }
        return stateChanged || infoChanged;
    }
}
