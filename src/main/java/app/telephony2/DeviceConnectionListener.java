/*
 * Callbacks for a change in the telephony device's connection status and for a failed connection
 * with its reason; TelephonyServiceListener extends this interface.
 */
package app.telephony2;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;

public interface DeviceConnectionListener {
    void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus status);

    void onConnectionFailed(TelephonyDeviceConnectionFailureReason failureReason);
}
