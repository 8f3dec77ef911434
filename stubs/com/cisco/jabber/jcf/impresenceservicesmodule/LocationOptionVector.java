// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/**
 * The location options of the presence service; the stand-in offers none, so it is always empty.
 */
public class LocationOptionVector {
    public LocationOptionVector() {
    }

    public long size() {
        return 0;
    }

    public boolean isEmpty() {
        return true;
    }
}
