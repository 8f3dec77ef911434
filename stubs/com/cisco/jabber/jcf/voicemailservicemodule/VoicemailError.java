// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.voicemailservicemodule;

public enum VoicemailError {
    NoError,
    AuthenticationFailed,
    AuthenticationForbidden,
    CertificateValidationError,
    DisabledByMRAPolicy,
    EmptyCredentialsProvided,
    EmptySSOAuthTokenProvided,
    InvalidClientCertificate,
    NetworkTimeout,
    NotFound,
    NotRegistered,
    OperationTimeout,
    PasswordExpired,
    PasswordMustChange,
    SSLConnectionFailure,
    SSOAuthenticationFailed,
    ServerOrPortUnreachable,
    VersionError;

    public final int swigValue() {
        return ordinal();
    }
}
