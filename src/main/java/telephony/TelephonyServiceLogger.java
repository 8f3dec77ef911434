/*
 * Observes telephony service notifications and writes one debug entry per notification, tagged
 * with the telephony log module and this observer instance. Every override has the same shape: it
 * ignores whatever arguments it receives and logs a fixed string equal to its own method name,
 * with null as the last argument. No state is kept between calls, so entries appear in whatever
 * order the service invokes the callbacks.
 */
package telephony;

import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRemoteDestinationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceObserver;
import com.cisco.jabber.utils.Logger;

/**
 * Subclasses the service observer so an instance can be passed wherever a TelephonyServiceObserver
 * is expected; any callback not overridden here keeps the base class behaviour.
 */
public class TelephonyServiceLogger extends TelephonyServiceObserver {

    /**
     * Receives the old and new conversation lists but reads neither, so the entry records that the
     * full set changed and nothing about its size or contents.
     */
    @Override
    public void OnAllConversationsChanged(
            TelephonyConversationVector oldConversations,
            TelephonyConversationVector newConversations) {

        // The literal string is the only thing identifying the callback in the log; nothing ties
        // it to the method name, so it must be edited by hand if the method is renamed.
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnAllConversationsChanged",
                null
        );
    }

    /**
     * Parameterless callbacks receive no new value, so the entry marks only that something changed
     * and holds no before or after state.
     */
    @Override
    public void OnAuthenticationStatusChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnAuthenticationStatusChanged",
                null
        );
    }

    @Override
    public void OnBulkUpdateInProgressChanged() {
        // this is passed as the source object, so each entry is attributed to the particular
        // observer instance that received the notification.
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnBulkUpdateInProgressChanged",
                null
        );
    }

    @Override
    public void OnCallPickupNotificationChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnCallPickupNotificationChanged",
                null
        );
    }

    @Override
    public void OnCapabilitiesChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnCapabilitiesChanged",
                null
        );
    }

    @Override
    public void OnConnectionFailureReasonChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnConnectionFailureReasonChanged",
                null
        );
    }

    @Override
    public void OnConnectionStatusChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnConnectionStatusChanged",
                null
        );
    }

    @Override
    public void OnConversationRequestFailureReasonChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnConversationRequestFailureReasonChanged",
                null
        );
    }

    @Override
    public void OnCurrentActiveConversationChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnCurrentActiveConversationChanged",
                null
        );
    }

    @Override
    public void OnDVOCallbackNumberChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnDVOCallbackNumberChanged",
                null
        );
    }

    @Override
    public void OnDVORegistrationModeChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnDVORegistrationModeChanged",
                null
        );
    }

    @Override
    public void OnDeviceCPUScoreChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnDeviceCPUScoreChanged",
                null
        );
    }

    @Override
    public void OnDscpEnabledChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnDscpEnabledChanged",
                null
        );
    }

    @Override
    public void OnE911PromptAcknowledgementRequiredChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnE911PromptAcknowledgementRequiredChanged",
                null
        );
    }

    @Override
    public void OnEnableCallPickupChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnEnableCallPickupChanged",
                null
        );
    }

    @Override
    public void OnEnableDesktopShareChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnEnableDesktopShareChanged",
                null
        );
    }

    @Override
    public void OnEnableGroupCallPickupChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnEnableGroupCallPickupChanged",
                null
        );
    }

    @Override
    public void OnEnableHuntGroupChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnEnableHuntGroupChanged",
                null
        );
    }

    @Override
    public void OnEnableOtherGroupPickupChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnEnableOtherGroupPickupChanged",
                null
        );
    }

    @Override
    public void OnGuidChanged(){
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnGuidChanged",
                null
        );
    }

    @Override
    public void OnInfoChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnInfoChanged",
                null
        );
    }

    @Override
    public void OnIsCallOffHookOrConnectedChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnIsCallOffHookOrConnectedChanged",
                null
        );
    }

    /**
     * Same handling as the all-conversations callback, applied to the local set; both vectors are
     * left unread.
     */
    @Override
    public void OnLocalConversationsChanged(
            TelephonyConversationVector oldConversations,
            TelephonyConversationVector newConversations) {

        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnLocalConversationsChanged",
                null
        );
    }

    /**
     * Each override stands alone; adding a callback means copying this shape with its own name
     * string.
     */
    @Override
    public void OnLowBandWidthCauseVideoStopChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnLowBandWidthCauseVideoStopChanged",
                null
        );
    }

    @Override
    public void OnMostRecentCallPickupErrorChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnMostRecentCallPickupErrorChanged",
                null
        );
    }

    @Override
    public void OnPhoneModeChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnPhoneModeChanged",
                null
        );
    }

    /**
     * The old and new number lists are not logged, so the entry cannot show which numbers were
     * added or dropped.
     */
    @Override
    public void OnRecentGroupCallPickupNumbersChanged(
            StringVector oldNumbers,
            StringVector newNumbers) {

        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnRecentGroupCallPickupNumbersChanged",
                null
        );
    }

    @Override
    public void OnRemoteDestinationChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnRemoteDestinationChanged",
                null
        );
    }

    @Override
    public void OnRemoteDestinationStatusChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnRemoteDestinationStatusChanged",
                null
        );
    }

    /**
     * Both destination vectors are left unread; the entry only marks that the set of remote
     * destinations changed.
     */
    @Override
    public void OnRemoteDestinationsChanged(
            TelephonyRemoteDestinationVector oldDestinations,
            TelephonyRemoteDestinationVector newDestinations) {

        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnRemoteDestinationsChanged",
                null
        );
    }

    @Override
    public void OnSelectedDeviceChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnSelectedDeviceChanged",
                null
        );
    }

    @Override
    public void OnSelfViewVideoDimensionsChanged() {
        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnSelfViewVideoDimensionsChanged",
                null
        );
    }

    /**
     * The device lists are ignored like the other vector arguments, so device counts never reach
     * the log.
     */
    @Override
    public void OnTelephonyDevicesChanged(
            TelephonyDeviceVector oldDevices,
            TelephonyDeviceVector newDevices) {

        Logger.debug(
                Logger.LoggerModule.TELEPHONY,
                this,
                "OnTelephonyDevicesChanged",
                null
        );
    }
}
