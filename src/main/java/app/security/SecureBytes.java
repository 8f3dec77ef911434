/*
 * Holds secret bytes in a mutable array that callers can zero after use, with equality and hashing
 * going by content.
 */
package app.security;

import java.util.Arrays;

/**
 * A secret (a password, a token) held as bytes, so that it can be wiped after use instead of
 * lingering in an immutable String.
 */
public class SecureBytes {
    /**
     * Shared instance whose array has length zero, so clearing it changes nothing.
     */
    public static final SecureBytes EMPTY = new SecureBytes(new byte[0]);

    private final byte[] bytes;

    /** The array is kept as given, not copied; a null array counts as empty. */
    public SecureBytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes;
    }

    /**
     * Returns the held array itself, so clear(getBytes()) wipes this value's content.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /** Zeroes the array; a null array is ignored. */
    public static void clear(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /** Same as clear(byte[]). */
    public static void wipe(byte[] data) {
        clear(data);
    }

    /** Two values are equal when they hold the same bytes. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SecureBytes)) {
            return false;
        }
        // Compares length and content; neither array can be null, as the constructor replaces
        // null.
        return Arrays.equals(bytes, ((SecureBytes) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
