/*
 * Static helpers that shape how screen readers present views: spoken announcements, the button
 * role, the heading flag, action labels and digit-by-digit reading of numbers. Announcements first
 * check that an accessibility service is on and do nothing otherwise. The view setters change the
 * view's accessibility state directly and take effect whether or not a service runs.
 */
package app.compat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    /** Whether a screen reader or another accessibility service is running. */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing manager counts as off.
        return manager != null && manager.isEnabled();
    }

    /** Speaks the text through the running accessibility service; does nothing when none runs. */
    public static void announce(View view, CharSequence text) {
        // A null view and empty text are ignored too, so callers need no checks of their own.
        if (view != null && !TextUtils.isEmpty(text) && isAccessibilityEnabled(view.getContext())) {
            view.announceForAccessibility(text);
        }
    }

    public static void announce(View view, @StringRes int resId) {
        if (view != null) {
            // The string is resolved through the view's own context before the same checks run.
            announce(view, view.getContext().getText(resId));
        }
    }

    /** Announces how many items a list now shows. */
    public static void announceItemCount(View view, int count) {
        // The suffix is fixed text rather than a resource; 3 becomes "3 items".
        announce(view, count + " items");
    }

    public static void updateItemCount(View view, int count) {
        // Does exactly what announceItemCount does.
        announceItemCount(view, count);
    }

    /** Makes screen readers present the view as a button. */
    public static void setupAccessibility(View view) {
        if (view == null) {
            return;
        }
        // This replaces any delegate the view already had.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Only the reported class changes; the node's other fields come from the default
                // initialisation above.
                info.setClassName(Button.class.getName());
            }
        });
    }

    public static void setHeading(View view) {
        ViewCompat.setAccessibilityHeading(view, true);
    }

    /** Names the click action, read as "double tap to ...". */
    public static void setAccessibilityDescription(View view, CharSequence clickLabel) {
        setActionDescriptions(view, clickLabel, null);
    }

    /** Names the click and long-click actions; a null label leaves that action's default. */
    public static void setActionDescriptions(View view, CharSequence clickLabel, CharSequence longClickLabel) {
        if (clickLabel != null) {
            // With a label and a null command only the spoken label changes; the click itself
            // still runs as before.
            ViewCompat.replaceAccessibilityAction(view, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    clickLabel, null);
        }
        if (longClickLabel != null) {
            ViewCompat.replaceAccessibilityAction(view,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, longClickLabel, null);
        }
    }

    /**
     * A number shown in the view is read digit by digit ("1 2 3") rather than as one large number.
     * Text with letters is left as it is.
     */
    public static void readAsDigits(TextView view) {
        CharSequence text = view.getText();
        // The pattern accepts only digits, spaces and + * # ( ) - . so a phone number qualifies
        // and any letter fails. Text that fails has its content description cleared, so an earlier
        // digit reading doesn't linger.
        if (TextUtils.isEmpty(text) || !text.toString().matches("[0-9+*#()\\-. ]+")) {
            view.setContentDescription(null);
            return;
        }
        // Spaces are dropped and every remaining character is separated by one space: "555 12"
        // becomes "5 5 5 1 2", and "(12)" becomes "( 1 2 )".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        view.setContentDescription(sb.toString());
    }
}
