/*
 * Builds a Glide key that changes with both the cached app version signature and the night-mode
 * part of the current configuration, so entries cached under day and night settings stay apart.
 * forContext is the only way to create one.
 */
package app.cache.key;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A key that combines the cached application version signature with the night mode bits of the current ui mode.
 */
public final class UiModeSignature implements Key {

    private final Key key;
    private final int uiMode;

    private UiModeSignature(int uiMode, Key key) {
        this.uiMode = uiMode;
        this.key = key;
    }

    @NonNull
    public static Key forContext(@NonNull Context context) {
        Key key = AppVersionSignature.getCachedSignature(context);
        // Masking keeps just the night bits, so other uiMode bits such as the device type do not
        // split the cache.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        return new UiModeSignature(uiMode, key);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        key.updateDiskCacheKey(messageDigest);
        // The version key's bytes go first, then uiMode as four big-endian bytes, matching the two
        // fields equals compares.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UiModeSignature) {
            UiModeSignature other = (UiModeSignature) o;
            return this.uiMode == other.uiMode && this.key.equals(other.key);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Util.hashCode(key, uiMode);
    }
}
