// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.diagnosticservicemodule;

/**
 * How a certificate download ended.
 */
public enum CertificateDownloadResult {
    Success, Failed;
}
