/*
 * Listens for changes in the telephony service's capabilities, such as deskphone or softphone
 * selection, URI dialling, DSCP, reconnecting and directory lookup rules. It does nothing but
 * write each event's name to the telephony debug log with a null message. No state is kept, so the
 * nine handlers are independent and may fire in any order.
 */
package telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceCapabilitiesObserver;
import com.cisco.jabber.utils.Logger;

public class ServiceCapabilitiesObserver extends TelephonyServiceCapabilitiesObserver {
    /**
     * Deskphone and softphone selection are reported through separate handlers, so the log tells
     * which of the two capabilities changed.
     */
    @Override
    public void OnSelectDeskphoneDeviceChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnSelectDeskphoneDeviceChanged", null);

    }

    @Override
    public void OnGuidChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnGuidChanged", null);
    }

    @Override
    public void OnSelectSoftphoneDeviceChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnSelectSoftphoneDeviceChanged", null);

    }

    @Override
    public void OnUriDiallingConfiguredChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnUriDiallingConfiguredChanged", null);

    }

    @Override
    public void OnCanSetDscpEnabledChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCanSetDscpEnabledChanged", null);
    }

    @Override
    public void OnInfoChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnInfoChanged", null);

    }

    @Override
    public void OnStartConversationByUriChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnStartConversationByUriChanged", null);

    }

    @Override
    public void OnApplyDirectoryLookupRulesChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnApplyDirectoryLookupRulesChanged", null);

    }

    @Override
    public void OnCanReconnectChanged() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCanReconnectChanged", null);
    }
}
