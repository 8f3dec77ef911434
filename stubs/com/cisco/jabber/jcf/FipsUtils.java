// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf;

import android.content.Context;
import android.content.Intent;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * FIPS and Common Criteria mode of the framework's crypto. Off, and not failed, until the app turns
 * it on; turning it on fails when the approved algorithms the framework needs are missing.
 */
public final class FipsUtils {
    private static Context context;
    private static boolean fipsMode;
    private static boolean ccMode;
    private static boolean fipsModeFailed;

    private FipsUtils() {
    }

    public static synchronized void initContext(Context appContext) {
        context = appContext == null ? null : appContext.getApplicationContext();
    }

    /**
     * Turns FIPS mode on after checking that SHA-256, AES-GCM and a strong random source are there;
     * if not, the mode stays off and isFipsModeFailed() turns true. The flag is not used here.
     */
    public static synchronized void enableFipsMode(boolean flag) {
        try {
            MessageDigest.getInstance("SHA-256");
            Cipher.getInstance("AES/GCM/NoPadding");
            SecureRandom.getInstance("SHA1PRNG");
            fipsMode = true;
        } catch (GeneralSecurityException e) {
            fipsMode = false;
            fipsModeFailed = true;
        }
    }

    /**
     * Common Criteria mode needs FIPS mode.
     */
    public static synchronized void enableCCMode() {
        if (fipsMode) {
            ccMode = true;
        }
    }

    public static synchronized boolean isFipsMode() {
        return fipsMode;
    }

    public static synchronized boolean isCCMode() {
        return ccMode;
    }

    public static synchronized boolean isFipsModeFailed() {
        return fipsModeFailed;
    }

    /**
     * The debug switch: the system property jcf.fips.debug set to true.
     */
    public static boolean isDebugFipsFlagSet() {
        return Boolean.getBoolean("jcf.fips.debug");
    }

    /**
     * Opens the app's FIPS error screen (com.cisco.jabber.signin.ui.FipsErrorActivity) from the given
     * context.
     */
    public static void failedSetFipsMode(Context from) {
        Context start = from != null ? from : context;
        if (start == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(start.getPackageName(), "com.cisco.jabber.signin.ui.FipsErrorActivity");
        if (!(start instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start.startActivity(intent);
    }
}
