package com.cisco.jabber.service.im;

/**
 * Immutable holder for a String.
 */
public class StringHolder {
    public final String value;

    /**
     * Package-private, so holders are created only within this package.
     */
    StringHolder(final String value) {
        this.value = value;
    }
}
