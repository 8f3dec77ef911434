/*
 * Dispatches on the intent action. The app's own network-change and VPN-change actions go to the
 * call state manager. Two VPN DNS configured/restored action pairs hand the broadcast DNS server
 * list to NetworkUtils.setVpnDnsServer. The second pair also sets the system monitor's
 * VPN-connected flag, true on configured and false on restored. The call state manager receives
 * the broadcast context before any action is matched, so even an unrecognised action updates that
 * context.
 */
package com.cisco.jabber.telephony.call;

import android.content.Context;
import android.content.Intent;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallStateManager;
import com.cisco.jabber.service.telephony.TelephonyServiceDelegates;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import java.util.List;

/**
 * Forwards network and VPN change broadcasts to the telephony and network services.
 */
public class NetworkChangeReceiver extends MAMBroadcastReceiver {

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final TelephonyServiceDelegates telephonyServiceDelegates = JcfServiceManager.getInstance().getTelephonyServiceManager();

        // Without a telephony service or an action, the receiver returns before touching the call
        // state manager.
        if (telephonyServiceDelegates == null || action == null) {
            return;
        }

        final CallStateManager callStateManager = telephonyServiceDelegates.getCallStateManager();
        callStateManager.setContext(context);
        if (action.equals("com.cisco.jabber.networkchange")) {
            // The extra defaults to false when absent and is only logged here; setRecording is
            // passed true whatever its value.
            final boolean isNetworkConnected = intent.getBooleanExtra("network_change", false);
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "isNetworkConnected", isNetworkConnected);

            callStateManager.setRecording(true);
        } else if (action.equals("com.cisco.jabber.vpnchange")) {
            final boolean vpnStarted = intent.getBooleanExtra("vpn_change", false);
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "isJabberSupportedVpnStarted", vpnStarted);

            // vpnStarted, false when the extra is absent, is passed straight to setConference.
            callStateManager.setConference(vpnStarted);
        } else if (action.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.VPN_DNS_CONFIGURED")) {
            final String searchDomain = intent.getStringExtra("SEARCH_DOMAIN");
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "searchDomain", searchDomain);

            // The list is null when the extra is absent, and it is passed on as null.
            List<String> dnsServers = intent.getStringArrayListExtra("VPN_DNS_SERVERS");

            NetworkUtils.setVpnDnsServer(dnsServers);
        } else if (action.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.VPN_DNS_RESTORED")) {
            final String searchDomain = intent.getStringExtra("SEARCH_DOMAIN");
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "searchDomain", searchDomain);

            List<String> dnsServers = intent.getStringArrayListExtra("VPN_DNS_SERVERS");
            NetworkUtils.setVpnDnsServer(dnsServers);
        } else if("com.citrix.vpn.VPN_DNS_CONFIGURED".equalsIgnoreCase(action)){
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "Citrix VPN configured");
            List<String> dnsServers = intent.getStringArrayListExtra("com.citrix.vpn.dnsServers");
            // The null check guards only the log line; setVpnDnsServer still receives the list,
            // null or not.
            if(dnsServers != null){
                Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "Citrix VPN Dns Server size : %s", dnsServers.size());
            }
            NetworkUtils.setVpnDnsServer(dnsServers);
            // Marked connected only after the DNS servers are stored, so both updates follow the
            // same broadcast.
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setVpnConnected(true);
        } else if("com.citrix.vpn.VPN_DNS_RESTORED".equalsIgnoreCase(action)){
            Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "Citrix VPN restored");
            List<String> dnsServers = intent.getStringArrayListExtra("com.citrix.vpn.dnsServers");
            if(dnsServers != null){
                Logger.info(Logger.LoggerModule.TELEPHONY, this, "onReceive", "Citrix VPN Dns Server size : %s", dnsServers.size());
            }
            NetworkUtils.setVpnDnsServer(dnsServers);
            JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setVpnConnected(false);
        }
    }
}
