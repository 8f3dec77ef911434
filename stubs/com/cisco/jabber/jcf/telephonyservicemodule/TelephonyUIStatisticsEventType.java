// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum TelephonyUIStatisticsEventType {
    UIStartInit,
    UIReceiveVoicePush,
    UIStartFeatureSet,
    UICUCMConnected,
    UICUCMConnectFailure,
    UICallIncoming,
    UICallDisplay
}
