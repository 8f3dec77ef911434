// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.securestring;

import java.util.Arrays;

/**
 * A secret handed to the framework as bytes; it keeps its own copy, so the caller may wipe its array.
 */
public class SecureString {
    private final byte[] bytes;

    public SecureString(byte[] value, int length) {
        bytes = value == null ? new byte[0] : Arrays.copyOf(value, Math.max(0, Math.min(length, value.length)));
    }

    /**
     * A copy the caller may wipe.
     */
    public byte[] getData() {
        return bytes.clone();
    }

    public long getLength() {
        return bytes.length;
    }
}
