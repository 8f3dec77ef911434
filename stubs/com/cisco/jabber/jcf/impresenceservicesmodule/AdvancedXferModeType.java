// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum AdvancedXferModeType {
    P2P,
    AFT,
    /** A link to a cloud-drive file: nothing is transferred. */
    ECM;
}
