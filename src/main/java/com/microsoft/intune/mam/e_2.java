/*
 * Holds one int constant, assigned in a static initializer, read at run time.
 */
package com.microsoft.intune.mam;

public final class e_2 {
    public static final int offline_logo_textView;

    static {
        offline_logo_textView = 2131297421;
    }
}
