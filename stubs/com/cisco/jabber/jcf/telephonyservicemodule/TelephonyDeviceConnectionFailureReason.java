// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum TelephonyDeviceConnectionFailureReason {
    None,
    Unknown,
    NoNetwork,
    NoDeviceConfigured,
    Registering,
    RegisteredElsewhere,
    CouldNotConnect,
    TLSFailure,
    DeviceRegAuthenticationFailure,
    DisabledByMRAPolicy,
    CapfAuthenticationStringRequired,
    CapfAuthenticationNotSupported,
    CapfAdminActionRequired,
    CapfEnrollmentFailure
}
