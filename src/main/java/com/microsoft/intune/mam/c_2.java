/*
 * Holds one int constant, set in a static initializer and read at run time.
 */
package com.microsoft.intune.mam;

public final class c_2 {
    public static final int offline_startup_app_icon_container_inset;

    static {
        offline_startup_app_icon_container_inset = 2131166283;
    }
}
