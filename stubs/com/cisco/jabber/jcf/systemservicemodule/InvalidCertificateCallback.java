// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

/**
 * Asked what to do about a server certificate that failed validation; the answer goes to the response.
 */
public class InvalidCertificateCallback {
    public InvalidCertificateCallback() {
    }

    public void OnInvalidCert(String certFingerprint, String identifierToDisplay, String detailedMessage,
            String title, InvalidCertReasonVector reasons, String certificate, StringVector reasonObjects,
            boolean allowOverride, boolean installOnAccept, InvalidCertificateCallbackResponse response) {
    }
}
