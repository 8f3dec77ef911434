/*
 * Holds boolean flags that compare the device's SDK_INT with fixed Android API levels, each
 * computed once when the class initializes. Callers read them as plain fields, as RootDetector
 * does with isAtLeastQ.
 */
package app.compat;

import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;

import kotlin.jvm.JvmField;

public final class SdkLevels {

    /**
     * True on API 29 and above; on an API 28 device it is false, so RootDetector still runs its su
     * commands.
     */
    @ChecksSdkIntAtLeast(api = 29)
    @JvmField
    public static final boolean isAtLeastQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    @ChecksSdkIntAtLeast(api = 30)
    @JvmField
    public static final boolean isAtLeastR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    @ChecksSdkIntAtLeast(api = 31)
    @JvmField
    public static final boolean isAtLeastS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    @ChecksSdkIntAtLeast(api = 33)
    @JvmField
    public static final boolean isAtLeastTiramisu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    @ChecksSdkIntAtLeast(api = 34)
    @JvmField
    public static final boolean isAtLeastU = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    /**
     * Same check as {@link #isAtLeastTiramisu} (API 33).
     */
    @ChecksSdkIntAtLeast(api = 33)
    @JvmField
    public static final boolean isAtLeastApi33 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
}
