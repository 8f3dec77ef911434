// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum VoiceCallState {
    Unknown,
    OnHook,
    OffHook,
    Dialing,
    Proceed,
    RingOut,
    RingIn,
    Connected,
    Busy,
    ReOrder,
    Hold,
    HoldRevert,
    RemHold,
    RemInUse,
    Parked,
    ParkRetrieved,
    ParkRevert,
    Preservation
}
