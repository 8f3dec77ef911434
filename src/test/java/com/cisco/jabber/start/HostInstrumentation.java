/*
 * Replaces Instrumentation.callApplicationOnCreate so that, before the application's own onCreate
 * runs, the shadow sets up the host in a fixed order: the restrictions bundle, the Play services
 * package, the crash handler and then the manifest providers. Only after that does it call the
 * real method. The call goes through a @Direct reflector, so it reaches Instrumentation's own code
 * instead of coming back into this shadow. HostPlayServices relies on the package installed here.
 */
package com.cisco.jabber.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in: a device starts the content providers of the manifest after the application is
 * attached and before its onCreate (the push library initialises itself that way); Robolectric
 * starts none. This shadow, named in robolectric.properties, does that step. It also gives the
 * device no managed configuration (an empty bundle, as a device does, where Robolectric has null).
 * And like a device's runtime it has a default uncaught-exception handler before the application
 * starts (a device ends the process there; this one keeps the crash in processCrash). It has the
 * Play services package installed, as a device with Play services has (see HostPlayServices).
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    /** The last crash that reached the runtime's own handler. */
    public static volatile Throwable processCrash;

    /**
     * Robolectric injects the Instrumentation instance this shadow is attached to; the final
     * call-through uses it.
     */
    @RealObject
    private Instrumentation realInstrumentation;

    @Implementation
    protected void callApplicationOnCreate(Application app) throws Exception {
        ShadowRestrictionsManager restrictions =
                Shadow.extract(app.getSystemService(Context.RESTRICTIONS_SERVICE));
        // The bundle is empty, so the app reads no managed configuration values, but it never gets
        // null.
        restrictions.setApplicationRestrictions(new Bundle());
        PackageInfo services = new PackageInfo();
        services.packageName = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_PACKAGE;
        // The version code equals the library's own constant, so the version check in
        // HostPlayServices passes for any requested minimum up to that value.
        services.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        shadowOf(app.getPackageManager()).installPackage(services);
        // A handler that is already set is kept. The default handler is global to the JVM, so the
        // first one installed in a run stays for all later applications.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> processCrash = e);
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            // Providers with a higher initOrder are created first, so one with initOrder 100
            // starts before one with 0; providers with equal orders keep their order from the
            // package info.
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo info) -> info.initOrder).reversed());
            for (ProviderInfo info : providers) {
                // Each provider needs a public no-argument constructor; attachInfo also calls the
                // provider's onCreate, so the providers are fully started before the application.
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(app, info);
            }
        }
        // This must come last, so the application's onCreate runs after providers, restrictions
        // and the crash handler are all in place.
        reflector(InstrumentationReflector.class, realInstrumentation).callApplicationOnCreate(app);
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callApplicationOnCreate(Application app);
    }
}
