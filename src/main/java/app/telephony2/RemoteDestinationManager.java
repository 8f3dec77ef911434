/*
 * Keeps a local list of remote destinations in step with a TelephonyService and passes changes on
 * to registered listeners. The constructor registers an observer on the service whose callbacks
 * rebuild the list, update a single entry or report a status. setRingWhenDialed records a pending
 * SnrState before asking the service for the change. Status callbacks then move that state's
 * progress forward and notify listeners only when the progress changes. Entries are matched by
 * destination string without regard to case.
 */
package app.telephony2;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRemoteDestination;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRemoteDestinationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRemoteDestinationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;

import telephony.TelephonyServiceLogger;

public class RemoteDestinationManager {
    /**
     * A pending ring-setting change. state is 2 when enabling and 1 when disabling, as set in
     * setRingWhenDialed. progress is the last status code from toStatusCode and starts at 0.
     */
    public static class SnrState {
        private RemoteDestinationInfo destination;
        private int progress;
        private int state;

        protected SnrState(int state, RemoteDestinationInfo destination) {
            this.state = state;
            this.destination = destination;
            this.progress = 0;
        }

        public final RemoteDestinationInfo getDestination()
        {
            return this.destination;
        }

        public final int getProgress()
        {
            return this.progress;
        }

        public final int getState()
        {
            return this.state;
        }
    }

    /**
     * getDestinations returns this list itself, so callers see later rebuilds and clears.
     */
    private ArrayList<RemoteDestinationInfo> destinations;
    private ArrayList<RemoteDestinationListener> listeners;
    private SnrState pendingSnr;
    private TelephonyServiceLogger remoteListener;
    private TelephonyService service;

    public RemoteDestinationManager(TelephonyService service) {
        this.service = service;
        this.destinations = new ArrayList<>();
        this.listeners = new ArrayList<>();

        // The observer is registered with the service at the end of the constructor and is never
        // removed here.
        remoteListener = new TelephonyServiceLogger() {
            @Override
            public void OnRemoteDestinationChanged() {
                // Acts only when the service has a current destination; that destination is merged
                // into the list and listeners receive the merged entry.
                if (service.getRemoteDestination() != null) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRemoteDestinationChanged",
                            "destination:%s, status:%s", service.getRemoteDestination().getdestination(),
                            Boolean.toString(service.getRemoteDestination().getringWhenExtensionDialed()));

                    RemoteDestinationInfo destination = findOrAddDestination(service.getRemoteDestination());
                    notifyDestinationChanged(destination);
                }
            }

            @Override
            public void OnRemoteDestinationStatusChanged() {
                Logger.info(Logger.LoggerModule.TELEPHONY, this, "OnRemoteDestinationStatusChanged",
                        "status: %s", service.getRemoteDestinationStatus().toString());

                notifyStatusChanged(service.getRemoteDestinationStatus());
            }

            @Override
            public void OnRemoteDestinationsChanged(TelephonyRemoteDestinationVector remoteDestinationSet, TelephonyRemoteDestinationVector oldRemoteDestinationSet) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRemoteDestinationsChanged", null);

                if (remoteDestinationSet == null) {
                    Logger.info(Logger.LoggerModule.TELEPHONY, this, "OnRemoteDestinationsChanged",
                            "TelephonyRemoteDestinationVector is null");
                    return;
                }

                // The list is rebuilt from the new set. A pending change's progress goes back to
                // 0, so a later status other than None is reported again even if it repeats the
                // earlier one.
                destinations.clear();

                if (pendingSnr != null) {
                    pendingSnr.progress = 0;
                }

                // if we get destinations, notify the listeners
                for (int i = 0; i < remoteDestinationSet.size(); i++) {
                    // Entries that differ only in case collapse into one, and the ring setting of
                    // the later entry wins.
                    findOrAddDestination(remoteDestinationSet.get(i));
                }

                notifyDestinationsLoaded();
            }
        };

        service.addObserver(remoteListener);
    }

    /**
     * Maps None, InProgress, Success and Failed to 0, 1, 2 and 3. Anything else, including null,
     * becomes 0.
     */
    private int toStatusCode(TelephonyRemoteDestinationStatus status) {
        if (status == TelephonyRemoteDestinationStatus.None) {
            return 0;
        }

        if (status == TelephonyRemoteDestinationStatus.InProgress) {
            return 1;
        }

        if (status == TelephonyRemoteDestinationStatus.Success) {
            return 2;
        }

        if (status == TelephonyRemoteDestinationStatus.Failed) {
            return 3;
        }

        return 0;
    }

    /**
     * A linear search that ignores case. A match has its ring setting overwritten and is returned;
     * otherwise a new entry is appended and returned.
     */
    private final RemoteDestinationInfo findOrAddDestination(TelephonyRemoteDestination destination) {
        for (RemoteDestinationInfo info : this.destinations) {
            if (info.destination.equalsIgnoreCase(destination.getdestination())) {
                info.ringWhenDialed = destination.getringWhenExtensionDialed();
                return info;
            }
        }

        RemoteDestinationInfo newInfo = new RemoteDestinationInfo(destination.getdestination(), destination.getringWhenExtensionDialed());
        this.destinations.add(newInfo);
        return newInfo;
    }

    /**
     * A listener already in the list is not added again, so it is called once per event.
     */
    public void addListener(RemoteDestinationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearDestinations() {
        destinations.clear();
    }

    public final ArrayList<RemoteDestinationInfo> getDestinations() {
        return destinations;
    }

    public final SnrState getPendingSnr() {
        return pendingSnr;
    }

    /**
     * An empty list is not reported, so listeners are not told when the service sends an empty
     * set.
     */
    protected void notifyDestinationsLoaded() {
        if (destinations == null || destinations.size() <= 0) {
            return;
        }
        for (RemoteDestinationListener listener : listeners) {
            listener.onRemoteDestinationsLoaded(destinations);
        }
    }

    protected void notifyDestinationChanged(RemoteDestinationInfo destination)
    {
        if (destination == null) {
            return;
        }
        for (RemoteDestinationListener listener : listeners) {
            listener.onRemoteDestinationChanged(destination);
        }
    }

    /**
     * Nothing is reported without a pending change. Example: with progress at 1 (InProgress), a
     * Success status sets it to 2 and sends one notification; a second Success is dropped.
     */
    protected void notifyStatusChanged(TelephonyRemoteDestinationStatus status) {
        if (pendingSnr == null)
        {
            return;
        }

        // if no state change, don't bother updating
        if (pendingSnr.progress == toStatusCode(status)) {
            return;
        }

        pendingSnr.progress = toStatusCode(status);
        for (RemoteDestinationListener listener : listeners) {
            listener.onRemoteDestinationStatusChanged(status);
        }
    }

    /**
     * No refresh is requested while a pending change is in progress, that is, while its progress
     * is 1.
     */
    public void refreshDestinations() {
        if (pendingSnr != null && pendingSnr.progress == 1) {
            return;
        }

        service.refreshSNRRemoteDestinations();
    }

    public void removeListener(RemoteDestinationListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    /**
     * Does nothing when the value is unchanged or the entry is not in the list.
     * RemoteDestinationInfo does not override equals, so the entry must be an object taken from
     * getDestinations. The local entry is not changed here; its setting is updated when the
     * service reports the destination back through the observer.
     */
    public void setRingWhenDialed(RemoteDestinationInfo destination, boolean ringWhenDialed) {

        // no change in state, no need to update
        if (ringWhenDialed == destination.ringWhenDialed) {
            return;
        }

        // if this destination isn't valid in our existing list of destinations
        if (!destinations.contains(destination)) {
            return;
        }

        // Replaces any earlier pending change.
        pendingSnr = new SnrState(ringWhenDialed ? 2 : 1, destination);
        service.setSNRRingWhenDestinationDialed(destination.destination, ringWhenDialed);
    }
}
