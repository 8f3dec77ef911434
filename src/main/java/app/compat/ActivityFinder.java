/*
 * Static helpers for the activity behind a context, snackbars, alarms and receivers across API
 * levels, and HTML-to-text conversion. Each call is independent and keeps no state.
 */
package app.compat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;

import com.google.android.material.snackbar.Snackbar;

public final class ActivityFinder {

    private ActivityFinder() {
    }

    /** The activity that the context wraps, or null for a context outside any activity. */
    public static Activity findActivity(Context context) {
        // Unwraps one ContextWrapper layer per pass; Activity is itself a ContextWrapper, so it is
        // tested inside the loop. The walk ends at the first context that is not a wrapper and
        // then returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity findActivity(View view) {
        return findActivity(view.getContext());
    }

    public static Snackbar makeSnackbar(Context context, View view, @StringRes int resId, int duration) {
        // Snackbar.make searches up from the view for a parent to attach to, so the view must
        // already sit in a layout that has one.
        return Snackbar.make(view, resId, duration);
    }

    public static Snackbar makeSnackbar(Context context, View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    public static void showSnackbar(Context context, View view, @StringRes int resId, int duration) {
        makeSnackbar(context, view, resId, duration).show();
    }

    public static void showSnackbar(Context context, View view, CharSequence text, int duration) {
        makeSnackbar(context, view, text, duration).show();
    }

    /**
     * Sets an alarm that fires even in doze. Where the app may not set exact alarms it falls back
     * to an inexact one. A null manager sets nothing.
     */
    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        if (alarmManager == null) {
            return;
        }
        // canScheduleExactAlarms exists only from API 31, so older devices always take the exact
        // branch. The inexact fallback avoids the SecurityException that an exact alarm throws
        // without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        }
    }

    /** Registers the receiver, marked exported or not where the platform asks for it (API 33+). */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** The plain text of an HTML fragment, with tags dropped and entities decoded. */
    public static CharSequence plainTextOf(String html) {
        // Legacy mode separates block elements with blank lines. The result is a Spanned, so
        // formatting tags survive as spans.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
