// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum EncryptionType {
    TLS,
    TLS_AND_END2END;
}
