/*
 * Callbacks from RemoteDestinationManager: the full list after a load, a single changed
 * destination, and a status change for a pending ring-setting change.
 */
package app.telephony2;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRemoteDestinationStatus;

import java.util.ArrayList;

public interface RemoteDestinationListener
{
    void onRemoteDestinationsLoaded(ArrayList<RemoteDestinationInfo> destinations);

    void onRemoteDestinationChanged(RemoteDestinationInfo destination);

    void onRemoteDestinationStatusChanged(TelephonyRemoteDestinationStatus status);
}
