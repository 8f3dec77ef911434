/*
 * Static helpers that build AlertDialogs and loading and progress dialogs from strings or resource
 * ids. Methods named show... and createSingleButtonDialog return a dialog that is already showing,
 * while createTwoButtonDialog and createLoadingDialog return one the caller must show. Two-button
 * variants go through createTwoButtonBuilder, where a null cancel listener drops the negative
 * button and makes the dialog non-cancelable. One-button variants go through
 * createSingleButtonDialog, and an icon of -1 means no icon.
 */
package app.startup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.WhiteProgressDialog;

public final class DialogUtils {

    public static Dialog createTwoButtonDialog(@NonNull Context context, String title,
                                               String message, String ok, String cancel,
                                               DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // The dialog is not shown here, and a null listener leaves a button that only closes the
        // dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancel, cancelListener)
                .setPositiveButton(ok, okListener)
                .create();
    }

    private static AlertDialog.Builder createTwoButtonBuilder(@NonNull Context context, @DrawableRes int icon,
                                                              CharSequence title, CharSequence message, @StringRes int ok,
                                                              DialogInterface.OnClickListener okListener,
                                                              @StringRes int cancel, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title);

        // Callers pass -1 for no icon, since only positive resource ids are set.
        if (icon > 0) {
            builder.setIcon(icon);
        }

        builder.setMessage(message);

        // making dialog non-cancellable by setting no dismiss button
        if (cancelListener != null) {
            builder.setNegativeButton(cancel, cancelListener);
        } else {
            builder.setCancelable(false);
        }

        builder.setPositiveButton(ok, okListener);

        return builder;
    }

    public static Dialog createLoadingDialog(@NonNull Context context, @StringRes int message) {
        // Uses the white no-title progress style, and the message is a string resource id.
        WhiteProgressDialog dialog = new WhiteProgressDialog(context, R.style.ProgressDialog_White_NoTitle);
        dialog.setMessage(message);
        // The dialog cannot be cancelled by back or an outside touch, so it stays until code
        // dismisses it, as BaseActivity.stopLoading does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Dialog showResourceMessageDialog(@NonNull Context context, @StringRes int titleRes, @StringRes int msgRes,
                                                   @StringRes int ok, DialogInterface.OnClickListener okListener) {
        // Resolves both ids with context.getString before building; -1 selects no icon.
        return createSingleButtonDialog(context, -1,
                context.getString(titleRes),
                context.getString(msgRes),
                ok, okListener);
    }

    private static Dialog createSingleButtonDialog(@NonNull Context context, @DrawableRes int icon,
                                                   String title, CharSequence message, @StringRes int ok,
                                                   DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (icon > 0) {
            builder.setIcon(icon);
        }

        builder.setMessage(message);
        builder.setPositiveButton(ok, okListener);

        // builder.show() creates and shows the dialog in one step, so callers get a visible
        // dialog.
        return builder.show();
    }

    public static Dialog showMessage(@NonNull Context context, String title, CharSequence message) {
        // With a null listener the OK button just closes the dialog.
        return showMessageWithListener(context, title, message, null);
    }

    public static Dialog showMessageWithListener(@NonNull Context context, String title, CharSequence message, DialogInterface.OnClickListener listener) {
        return createSingleButtonDialog(context, -1, title, message, R.string.ok, listener);
    }

    private static Dialog createDismissableDialog(@NonNull Context context, @DrawableRes int icon, CharSequence title,
                                                  CharSequence message, @StringRes int ok, DialogInterface.OnClickListener okListener) {
        // The Cancel listener dismisses explicitly. Because that listener is non-null, the dialog
        // keeps a Cancel button and stays cancelable.
        return showCancelableDialog(context, icon, title, message, ok, okListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private static Dialog showCancelableDialog(@NonNull Context context, @DrawableRes int icon,
                                               CharSequence title, CharSequence message,
                                               @StringRes int ok, DialogInterface.OnClickListener okListener,
                                               DialogInterface.OnClickListener cancelListener) {
        // The negative label is always R.string.cancel here, and a null cancelListener still
        // removes that button and makes the dialog non-cancelable.
        AlertDialog.Builder builder = createTwoButtonBuilder(context, icon, title, message, ok, okListener, R.string.cancel, cancelListener);
        return builder.show();
    }

    public static Dialog showConfirmDialog(@NonNull Context context, CharSequence title, CharSequence message,
                                           @StringRes int ok, DialogInterface.OnClickListener okListener,
                                           @StringRes int cancel, DialogInterface.OnClickListener cancelListener) {
        // Same as showCancelableDialog, but with a caller-chosen negative label and no icon.
        AlertDialog.Builder builder = createTwoButtonBuilder(context, -1, title, message, ok, okListener, cancel, cancelListener);
        return builder.show();
    }

    public static Dialog showTwoButtonDialog(@NonNull Context context, CharSequence title, CharSequence message,
                                             @StringRes int ok, DialogInterface.OnClickListener okListener,
                                             DialogInterface.OnClickListener cancelListener) {
        return showCancelableDialog(context, -1, title, message, ok, okListener, cancelListener);
    }

    public static Dialog showDismissableMessage(@NonNull Context context, String title, String message, @StringRes int ok,
                                                DialogInterface.OnClickListener okListener) {
        // Shows OK plus a Cancel button that only dismisses.
        return createDismissableDialog(context, -1, title, message, ok, okListener);
    }

    public static Dialog showOkDialog(@NonNull Context context, String title, String message,
                                      DialogInterface.OnClickListener okListener) {
        return showDismissableMessage(context,
                title,
                message,
                R.string.ok, // default ok button
                okListener);
    }

    /**
     * Creates and shows a loading dialog with the given message
     *
     * @return the shown dialog
     */
    public static Dialog showLoadingDialog(@NonNull Context context, @StringRes int msgRes) {
        // BaseActivity.startLoading keeps the returned dialog so it can dismiss it later.
        Dialog dialog = createLoadingDialog(context, msgRes);
        dialog.show();
        return dialog;
    }

    /**
     * show a Progress dialog
     *
     * @param context       The context in which the alert should be displayed
     * @param title         Alert dialog tile
     * @param message       Alert dialog message
     * @param cancelCapture Callback when cancel button is clicked
     * @return dialog
     */
    public static ProgressDialog showProgressDialog(@NonNull Context context, String title, CharSequence message,
                                                    DialogInterface.OnClickListener cancelCapture) {
        ProgressDialog dialog = new ProgressDialog(context);
        // The dialog is not cancelable, so only its Cancel button or code can close it; a null
        // cancelCapture still lets the button close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel),
                cancelCapture);
        dialog.show();
        return dialog;
    }

    public static Dialog showIconDialog(@NonNull Context context, String title, String msg,
                                        @StringRes int ok, DialogInterface.OnClickListener okListener) {
        // Alert icon plus OK and a Cancel button that only dismisses.
        return createDismissableDialog(context, R.drawable.ic_dialog_alert_icon, title, msg, ok, okListener);
    }

    public static void showIconOkDialog(@NonNull Context context, String title, String msg,
                                        DialogInterface.OnClickListener okListener) {
        // The shown dialog is not returned, so the caller cannot dismiss it from code.
        showIconDialog(context, title, msg, R.string.ok, okListener);
    }

    public static Dialog showIconResourceDialog(@NonNull Context context, @StringRes int title, @StringRes int message,
                                                DialogInterface.OnClickListener okListener) {
        // Unlike showIconDialog, this dialog has only one button and can still be cancelled with
        // back.
        return createSingleButtonDialog(context,
                R.drawable.ic_dialog_alert_icon,
                context.getString(title), context.getString(message),
                R.string.ok, okListener);
    }

    public static void showResourceMessage(@NonNull Context context, @StringRes int title, @StringRes int message) {
        // A null listener makes the OK button only close the dialog.
        showIconResourceDialog(context, title, message, null);
    }

}
