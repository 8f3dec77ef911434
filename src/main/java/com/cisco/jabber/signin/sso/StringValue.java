/*
 * Holds a page text or URL as a never-null String. getString returns it as is, and toBytes encodes
 * it to UTF-8 in a new array on every call. wipe zeroes such an array but leaves the String held
 * here unchanged.
 */
package com.cisco.jabber.signin.sso;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A page text or URL on its way to the framework. toBytes() gives a fresh UTF-8 copy that the
 * caller wipes once it has handed it over.
 */
public class StringValue {
    private final String value;

    public StringValue(String value) {
        // Null becomes an empty string, so getString and toBytes never see null.
        this.value = value == null ? "" : value;
    }

    public String getString() {
        return value;
    }

    public byte[] toBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Zeroes the array; a null array is ignored. */
    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
