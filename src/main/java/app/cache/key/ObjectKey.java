/*
 * Wraps a non-null object as a Glide Key: equality and hash follow the object, while the disk
 * cache digest is fed the bytes of its toString in Key.CHARSET.
 */
package app.cache.key;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A key that wraps an Object and delegates {@link #equals(Object)} and {@link #hashCode()} to it.
 */
public final class ObjectKey implements Key {

    private final Object object;

    public ObjectKey(@NonNull Object object) {
        // Null is rejected here, so equals, hashCode and the digest never see a null object.
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(object.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Anything that is not an ObjectKey, including null, compares false.
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            result = object.equals(other.object);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" +
                "object=" + object +
                '}';
    }
}
