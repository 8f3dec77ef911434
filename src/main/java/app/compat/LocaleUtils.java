/*
 * Static readers of the context's locale, layout direction and orientation, plus the activity's
 * full display size.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static Locale getLocale(Context context) {
        // Uses the first locale in the configuration's list, the one the user prefers most.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** Whether the context's layout runs right to left, as for Arabic or Hebrew. */
    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Whether the context's language is the app's default language, English. */
    public static boolean isDefaultLocale(Context context) {
        // Only the language is compared, so en-GB and en-US both count as default.
        return Locale.ENGLISH.getLanguage().equals(getLocale(context).getLanguage());
    }

    /** The navigation button sits on the left edge, so it is shown only in left-to-right layouts. */
    public static boolean shouldShowNavButton(Context context) {
        return !isRtl(context);
    }

    public static boolean isPortrait(Context context) {
        // Landscape, square and undefined orientations give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static DisplayMetrics getScreenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the size is the whole display rather than the
        // app's area.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
