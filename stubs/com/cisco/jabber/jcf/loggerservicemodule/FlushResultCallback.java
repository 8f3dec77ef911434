// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.loggerservicemodule;

/**
 * Told whether a flush of the buffered log lines worked.
 */
public interface FlushResultCallback {
    void OnFlushCompleted(boolean success);
}
