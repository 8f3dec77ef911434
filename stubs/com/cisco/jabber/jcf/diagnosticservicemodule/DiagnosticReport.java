// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.diagnosticservicemodule;

/**
 * A diagnostics report rendered as one HTML page.
 */
public class DiagnosticReport {
    private final String html;

    public DiagnosticReport(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
