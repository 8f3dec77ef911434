// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** Start and length of a highlighted part of a text. */
public class HighlightPosition {
    private final long start;
    private final long length;

    HighlightPosition(long start, long length) {
        this.start = start;
        this.length = length;
    }

    public long getStart() {
        return start;
    }

    public long getLength() {
        return length;
    }
}
