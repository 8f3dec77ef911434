// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

/**
 * A vector of 64-bit values, which also takes them as plain numbers.
 */
public class JcfLongVector extends JcfVector<Long> {
    protected JcfLongVector() {
    }

    protected JcfLongVector(long capacity) {
        super(capacity);
    }

    public void add(long value) {
        super.add(value);
    }
}
