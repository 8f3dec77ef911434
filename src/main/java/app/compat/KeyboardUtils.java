/*
 * Static helpers that hide, show and detect the soft keyboard for an activity; null activities and
 * views are ignored.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /** Hides the soft keyboard from the activity's focused view, if there is one. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still identifies the window, so
        // hiding still works.
        hideKeyboard(activity, focused != null ? focused : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Shows the soft keyboard for the activity's focused view. */
    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // If nothing has focus, the call does nothing.
        showKeyboard(activity, activity.getCurrentFocus());
    }

    /** Focuses the view and shows the soft keyboard for it. */
    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        // Focus comes first because the input method shows only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The keyboard counts as visible when it covers more than a quarter of the window's root view.
     */
    public static boolean isKeyboardVisible(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getHeight();
        // Compares the covered strip below the visible frame with a quarter of the root height.
        // Height 2000 and bottom 1200 leave 800, which is more than 500, so the keyboard counts as
        // visible; bottom 1900 leaves 100, so it doesn't.
        return height - visible.bottom > height / 4;
    }
}
