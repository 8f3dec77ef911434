/*
 * Holds one int constant, set in a static initializer, not inlined.
 */
package com.microsoft.intune.mam;

public final class f_2 {
    public static final int wg_offline_startup_blocked;

    static {
        wg_offline_startup_blocked = 2131493451;
    }
}
