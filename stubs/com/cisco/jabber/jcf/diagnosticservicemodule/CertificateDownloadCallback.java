// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.diagnosticservicemodule;

/**
 * Told how a certificate download ended.
 */
public class CertificateDownloadCallback {
    public CertificateDownloadCallback() {
    }

    public void OnCertificateDownloadResult(CertificateDownloadResult result) {
    }
}
