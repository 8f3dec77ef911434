// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.commonheadmodule;

/**
 * The web view the message viewer draws into; the client subclasses it.
 */
public class IBrowserAdapter {
    public IBrowserAdapter() {
    }

    public void runJavascript(String script) {
    }
}
