/*
 * Immutable holder for one int, set in the constructor and read through getValue.
 */
package com.cisco.jabber.im.htmlchat;

/**
 * wrap integer
 */
public final class IntHolder {

    private final int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
