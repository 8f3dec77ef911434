// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf;

import java.util.HashMap;
import java.util.Map;

/**
 * The device certificates the framework holds, by id. They come from the server side
 * (SystemServerSide.installCertificate).
 */
public final class NativePrivateKeyManagement {
    private static final Map<String, byte[]> certificates = new HashMap<>();

    private NativePrivateKeyManagement() {
    }

    /**
     * A copy of the certificate's bytes, or null when none has that id.
     */
    public static synchronized byte[] retrieveCert(String certificateId) {
        byte[] certificate = certificates.get(certificateId);
        return certificate == null ? null : certificate.clone();
    }

    public static synchronized void storeCert(String certificateId, byte[] certificate) {
        if (certificateId != null && certificate != null) {
            certificates.put(certificateId, certificate.clone());
        }
    }

    public static synchronized void clear() {
        certificates.clear();
    }
}
