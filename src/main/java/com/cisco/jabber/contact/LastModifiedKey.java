/*
 * Glide signature key built from a file's modification time, so loads of one path with different
 * times get separate cache entries.
 */
package com.cisco.jabber.contact;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class LastModifiedKey implements Key {

    private long lastModified;

    public LastModifiedKey(final long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        // The long fills the first 8 bytes and the rest stay zero, so equal times always feed the
        // digest equal bytes.
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.putLong(lastModified);
        byte[] bytes = bb.array();
        digest.update(bytes);
    }

    /**
     * Must agree with updateDiskCacheKey and hashCode: all three use only lastModified.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof LastModifiedKey)
                && (this.lastModified == ((LastModifiedKey) other).lastModified);
    }

    @Override
    public int hashCode() {
        return (int) lastModified;
    }
}
