package com.cisco.jabber.service.im;

/**
 * Allow object to reset to its initial state
 */
public interface Resettable {
    /**
     * Returns the object to the state it had when constructed.
     */
    public void reset();
}
