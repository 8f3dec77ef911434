/*
 * Gives each package one signature key per process, built from the app's version code.
 * getCachedSignature checks a shared concurrent map, and on a miss computeSignature reads the
 * package info and wraps its version code, or a random UUID when the lookup failed, in an
 * ObjectKey.
 */
package app.cache.key;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.platform.ComponentStateManager;

/**
 * Caches one signature key per package, based on the application's version code. If the package info cannot be
 * read, a random UUID is used instead.
 */
public final class AppVersionSignature {

    private static final String TAG = "AppVersionSignature";
    /**
     * Shared by all threads for the life of the process; entries are never removed, so a package's
     * first key stays in use.
     */
    private static final ConcurrentMap<String, Key> signatureCache = new ConcurrentHashMap<>();

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context) {
        PackageInfo result = null;
        try {
            result = ComponentStateManager.getPackageInfoCompat(context.getPackageManager(), context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot resolve info for" + context.getPackageName(), e);
        }
        return result;
    }

    @NonNull
    private static String versionOf(@Nullable PackageInfo packageInfo) {
        // Without package info each call gives a new UUID, but only the first one is cached, so
        // one process agrees with itself while the next process gets a different key.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    @NonNull
    public static Key getCachedSignature(@NonNull Context context) {
        String packageName = context.getPackageName();
        Key toReturn = signatureCache.get(packageName);
        if (toReturn == null) {
            toReturn = computeSignature(context);
            // If two threads both miss, putIfAbsent keeps whichever key was stored first, and the
            // other thread returns that one instead of its own.
            Key toCache = signatureCache.putIfAbsent(packageName, toReturn);
            if (toCache != null) {
                toReturn = toCache;
            }
        }
        return toReturn;
    }

    @NonNull
    private static Key computeSignature(@NonNull Context context) {
        PackageInfo info = AppVersionSignature.getPackageInfo(context);
        String versionCode = AppVersionSignature.versionOf(info);
        return new ObjectKey(versionCode);
    }

}
