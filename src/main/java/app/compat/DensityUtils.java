/*
 * Converts density-independent sizes into pixels for layouts built in code, using the screen
 * density of the given context.
 */
package app.compat;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Converts density-independent pixels to whole pixels for the context's screen, rounded to the
     * nearest pixel (4 dp at density 3 gives 12).
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
