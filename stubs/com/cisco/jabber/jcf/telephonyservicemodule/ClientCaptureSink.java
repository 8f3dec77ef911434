// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

/**
 * Where a share capture engine would push captured frames; this stand-in drops them.
 */
public class ClientCaptureSink {
    ClientCaptureSink() {
    }
}
