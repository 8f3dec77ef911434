// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.global;

/**
 * A growable list of long values.
 */
public class LongLongVector extends JcfLongVector {
    public LongLongVector() {
    }

    /**
     * The argument is taken as the expected number of elements; the vector starts empty.
     */
    public LongLongVector(long capacity) {
        super(capacity);
    }
}
