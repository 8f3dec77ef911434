package app.cache.key;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A key that adds nothing to the message digest.
 */
public final class EmptySignature implements Key {

    /**
     * There is a single shared instance. equals is not overridden, so it only equals itself.
     */
    private static final EmptySignature INSTANCE = new EmptySignature();

    @NonNull
    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    private EmptySignature() {
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // no op, always an empty digest
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
