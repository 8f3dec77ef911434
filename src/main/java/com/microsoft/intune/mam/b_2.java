/*
 * Holds two public int constants assigned in a static initializer, so they are not compile-time
 * constants.
 */
package com.microsoft.intune.mam;

public final class b_2 {
    public static final int intune_default_background;
    public static final int intune_default_button_color;

    static {
        intune_default_background = 2131099913;
        intune_default_button_color = 2131099914;
    }
}
