/*
 * Listens for changes to a telephony device's properties, such as its type, name, connection
 * details, line count, do-not-disturb settings, ringtone and remote destination, and logs each
 * event name to the telephony debug log. Three handlers, for connection status, connection state
 * and device selection, are empty and leave no trace. No fields are kept, so each callback stands
 * alone and their order does not matter.
 */
package telephony;

import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceObserver;
import com.cisco.jabber.utils.Logger;

/**
 * Only the event name reaches the log, with a null message; none of the changed values is read or
 * stored here.
 */
public class DeviceObserver extends TelephonyDeviceObserver {
    @Override
    public void OnGuidChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnGuidChanged", null);
    }

    @Override
    public void OnInfoChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnInfoChanged", null);
    }

    @Override
    public void OnDeviceTypeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnDeviceTypeChanged", null);
    }

    @Override
    public void OnDeviceNameChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnDeviceNameChanged", null);
    }

    @Override
    public void OnDeviceDescriptionChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnDeviceDescriptionChanged", null);
    }

    @Override
    public void OnConnectionTypeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnConnectionTypeChanged", null);
    }

    /**
     * Empty, like the connection state and device selection handlers below, so these changes are
     * not logged.
     */
    @Override
    public void OnConnectionStatusChanged() {

    }

    @Override
    public void OnConnectionAddressChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnConnectionAddressChanged", null);
    }

    @Override
    public void OnConnectionPortChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnConnectionPortChanged", null);
    }

    @Override
    public void OnConnectionStateChanged() {

    }

    @Override
    public void OnLineCountChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnLineCountChanged", null);
    }

    @Override
    public void OnDndStateChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnDndStateChanged", null);
    }

    @Override
    public void OnDndReasonChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnDndReasonChanged", null);
    }

    @Override
    public void OnReservedFieldChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnReservedFieldChanged", null);
    }

    @Override
    public void OnRingtoneTypeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRingtoneTypeChanged", null);
    }

    /**
     * This is the only handler that receives data, but addedNumbers and removedNumbers are not
     * read. The log records that the emergency number list changed but not which numbers were
     * added or removed.
     */
    @Override
    public void OnEmergencyNumbersChanged(StringVector addedNumbers, StringVector removedNumbers) {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnEmergencyNumbersChanged", null);
    }

    @Override
    public void OnControlModeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnControlModeChanged", null);
    }

    @Override
    public void OnRingtoneVolumeChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRingtoneVolumeChanged", null);
    }

    /**
     * Empty: a change in device selection is not logged.
     */
    @Override
    public void OnIsDeviceSelectedChanged() {

    }

    @Override
    public void OnIsRemoteDestinationActiveChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsRemoteDestinationActiveChanged", null);
    }

    @Override
    public void OnRemoteDestinationNumberChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnRemoteDestinationNumberChanged", null);
    }
}
