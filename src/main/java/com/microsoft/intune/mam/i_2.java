/*
 * Holds five int constants: two inline compile-time constants, and three blank finals set in the
 * static initializer and read at run time.
 */
package com.microsoft.intune.mam;

public final class i_2 {
    public static final int MAMActivityBaseTheme;
    public static final int MAMAlertDialogTheme = 2131951983;
    public static final int MAMButton = 2131951984;
    public static final int MAMDialogTheme;
    public static final int MAMDialogWithTrasparentBackground;

    static {
        MAMActivityBaseTheme = 2131951982;
        MAMDialogTheme = 2131951985;
        MAMDialogWithTrasparentBackground = 2131951986;
    }
}
