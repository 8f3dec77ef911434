/*
 * Replaces the library's availability check with one based only on the package manager. A missing
 * package, a version below the requested minimum and a disabled application each map to their
 * ConnectionResult code, and anything else counts as SUCCESS.
 */
package com.cisco.jabber.start;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the part of a device with Play services that Robolectric cannot be: the
 * library accepts the services package only when it is signed with the maker's certificate. This
 * shadow, named in robolectric.properties, checks the installed services package and its version
 * as the library does, but not its certificate. HostInstrumentation installs the package.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class HostPlayServices {

    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        PackageInfo services;
        try {
            services = context.getPackageManager().getPackageInfo(
                    GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled services package is reported as missing before its version is looked
            // at.
            return ConnectionResult.SERVICE_MISSING;
        }
        // A version below minApkVersion means an update is required; a version equal to it passes.
        if (services.versionCode < minApkVersion) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
        // Without applicationInfo, as with the package HostInstrumentation installs, the package
        // counts as enabled and the result is SUCCESS.
        return services.applicationInfo != null && !services.applicationInfo.enabled
                ? ConnectionResult.SERVICE_DISABLED : ConnectionResult.SUCCESS;
    }
}
