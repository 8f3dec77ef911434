/*
 * Callbacks for service-wide telephony events: registration, conversation list changes, reset,
 * authentication, capabilities, line count and failed conversation requests. Because it extends
 * DeviceConnectionListener, it also receives device connection status and failure callbacks.
 */
package app.telephony2;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;

public interface TelephonyServiceListener extends DeviceConnectionListener{
    void onRegistrationChanged(boolean registrationStatus,String destination);

    void onConversationListChanged(TelephonyConversationVector conversations,TelephonyConversationVector archivedConversations);

    /**
     * Receives both the new and the previous conversation sets.
     */
    void onConversationsChanged(TelephonyConversationVector conversations,TelephonyConversationVector oldConversations);

    void onServiceReset();

    void onAuthenticationChanged(TelephonyAuthenticationStatus status);

    void onCapabilitiesChanged(boolean audioCapable, boolean videoCapable);

    void onLineCountChanged(int deviceLineCount);

    void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode reasonCode, String failureDetail);
}
