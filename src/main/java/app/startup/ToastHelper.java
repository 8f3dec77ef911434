/*
 * Builds centred toasts whose content is a single inflated TextView, optionally with an icon drawn
 * above the text. Every factory method resolves its text and icon and delegates to createToast,
 * which uses the application context and sets the view, centre gravity and duration. Callers get
 * the toast back unshown.
 */
package app.startup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.im.intune.R;

public class ToastHelper {
    public static Toast makeToastFromResource(Context context, int resourceId, int duration) {
        return createToast(context, 0, context.getText(resourceId), duration);
    }

    public static Toast makeToastWithIcon(Context context, int imageId, int resourceId, int duration) {
        return createToast(context, imageId, context.getText(resourceId), duration);
    }

    @SuppressLint("InflateParams")
    public static Toast createToast(Context context, int imageId, CharSequence text, int duration) {
        // The application context keeps the toast from holding on to an activity.
        Toast toast = new Toast(context.getApplicationContext());
        final LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());

        // The null root is intentional: a toast view has no parent, which is why the InflateParams
        // lint warning is suppressed.
        TextView view = (TextView) inflater.inflate(R.layout.toast_contant_view, null);
        view.setText(text);
        // Resource id 0 means no drawable, so the plain variants that pass 0 get text only; a
        // negative id also clears every drawable.
        if (imageId >= 0) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        return toast;
    }

    public static Toast makeToastFromText(Context context, CharSequence text, int duration) {
        return createToast(context, 0, text, duration);
    }

    public static Toast makeErrorToastFromResource(Context context, int resourceId, int duration) {
        return createToast(context, R.drawable.ic_toast_error, context.getText(resourceId), duration);
    }

    public static Toast makeErrorToastFromText(Context context, CharSequence text, int duration) {
        return createToast(context, R.drawable.ic_toast_error, text, duration);
    }

    public static Toast makeWarningToastFromResource(Context context, int resourceId, int duration) {
        return createToast(context, R.drawable.ic_toast_warning, context.getText(resourceId), duration);
    }

    public static Toast makeWarningToastFromText(Context context, CharSequence text, int duration) {
        return createToast(context, R.drawable.ic_toast_warning, text, duration);
    }
}
