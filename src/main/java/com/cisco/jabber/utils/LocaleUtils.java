package com.cisco.jabber.utils;

import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's default locale the same as the one the user picked for the device.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** Makes the device's current locale the app's default one. */
    public static void updateLocale() {
        Locale.setDefault(Resources.getSystem().getConfiguration().getLocales().get(0));
    }

    public static void onSignedIn() {
        updateLocale();
    }

    public static void onSignedOut() {
        updateLocale();
    }
}
