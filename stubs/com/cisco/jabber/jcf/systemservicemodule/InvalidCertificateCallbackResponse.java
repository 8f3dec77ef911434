// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Takes the user's answer about one invalid certificate. Only the first answer counts.
 */
public class InvalidCertificateCallbackResponse {
    private Boolean accepted;
    private boolean forSession;

    public InvalidCertificateCallbackResponse() {
    }

    public synchronized void AcceptInvalidCert(AcceptInvalidCertOptionVector options) {
        if (accepted == null) {
            accepted = Boolean.TRUE;
            for (int i = 0; options != null && i < options.size(); i++) {
                if (options.get(i) == AcceptInvalidCertOption.ACCEPT_FOR_SESSION) {
                    forSession = true;
                }
            }
        }
    }

    public synchronized void RejectInvalidCert() {
        if (accepted == null) {
            accepted = Boolean.FALSE;
        }
    }

    /**
     * TRUE when accepted, FALSE when rejected, null while unanswered.
     */
    public synchronized Boolean getDecision() {
        return accepted;
    }

    public synchronized boolean isAcceptedForSession() {
        return Boolean.TRUE.equals(accepted) && forSession;
    }
}
