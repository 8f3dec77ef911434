package app.cache.key;

import androidx.annotation.NonNull;

import f.b_2;

import java.security.MessageDigest;

/**
 * A key that adds nothing to the message digest.
 */
public final class EmptySignature implements b_2 {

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
    public void b(@NonNull MessageDigest messageDigest) {
        // no op, always an empty digest
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
