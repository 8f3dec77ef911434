/*
 * Holds one int constant, set in a static initializer, not inlined.
 */
package com.microsoft.intune.mam;

public final class d_2 {
    public static final int offline_startup_app_icon_container;

    static {
        offline_startup_app_icon_container = 2131231941;
    }
}
