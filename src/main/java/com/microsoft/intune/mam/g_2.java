/*
 * Holds one int constant, assigned in a static initializer, read at run time.
 */
package com.microsoft.intune.mam;

public final class g_2 {
    public static final int intune_mam_manifest;

    static {
        intune_mam_manifest = 2131820567;
    }
}
