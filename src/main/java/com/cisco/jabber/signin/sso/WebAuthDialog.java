/*
 * Builds and shows a username and password prompt for an HTTP authentication challenge on a host
 * and realm, and hands the trimmed credentials, or a cancel, to listeners the caller sets. The
 * dialog is built in the constructor; show focuses the username field and disables the login
 * button until both fields hold non-blank text, which a shared text watcher rechecks after every
 * edit. Login, cancel, back-cancel and the keyboard's done action all end in dismissDialog, which
 * hides the soft keyboard first.
 */
package com.cisco.jabber.signin.sso;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;

public class WebAuthDialog {
    private final Context context;
    private final String host;
    private final String realm;

    private AlertDialog dialog;
    /**
     * Inflated in buildDialog; their text is read again when login is clicked.
     */
    private TextView usernameView, passwordView;

    /**
     * Optional; without it, login only closes the dialog.
     */
    private CredentialsListener credentialsListener;
    private CancelListener cancelListener;

    public WebAuthDialog(final Context context, String host, String realm) {
        this.context = context;
        this.host = host;
        this.realm = realm;
        buildDialog();
    }

    @SuppressLint("InflateParams")
    private void buildDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogContent = inflater.inflate(R.layout.dialog_webview_authentication, null);
        usernameView = dialogContent.findViewById(R.id.username_edit);
        passwordView = dialogContent.findViewById(R.id.password_edit);
        passwordView.setOnEditorActionListener((textView, actionId, event) -> onPasswordEditorAction(textView, actionId, event));

        final String title = context.getString(R.string.authentication_required);
        // The message shows only the host; the realm is just passed through to the credentials
        // listener.
        final String message = context.getString(R.string.the_server_requires_username_password, this.host);

        final TextView hostInfoTextView = (TextView) dialogContent.findViewById(R.id.host_info);
        hostInfoTextView.setText(message);

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(dialogContent)
                .setPositiveButton(R.string.dialog_login, (dialogInterface, which) -> onLoginClicked(dialogInterface, which))
                .setNegativeButton(R.string.dialog_cancel, (dialogInterface,which) -> onCancelClicked(dialogInterface,which))
                .setOnCancelListener(dialogInterface -> onDialogDismissed(dialogInterface))
                .create();

        // Touching outside does not close the dialog, so only the two buttons and back close it.
        dialog.setCanceledOnTouchOutside(false);
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // disable OK if username or password is not set
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed values decide, so a field holding only spaces keeps login disabled;
                // getButton returns the button here because edits only happen after show.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                        !TextUtils.isEmpty(getUsernameText()) && !TextUtils.isEmpty(getPasswordText()));
            }
        };
        usernameView.addTextChangedListener(textWatcher);
        passwordView.addTextChangedListener(textWatcher);
    }

    private String getPasswordText() {
        return passwordView.getText().toString().trim();
    }

    private String getUsernameText() {
        return usernameView.getText().toString().trim();
    }

    private void dismissDialog() {
        // The window token comes from the focused view, so the keyboard is hidden only when
        // something has focus.
        if (dialog.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
        }
        dialog.dismiss();
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done or enter submits only when login is enabled, but the key is consumed either way, so
        // with an empty field the dialog stays open.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return true;
        }
        return false;
    }

    private void onLoginClicked(DialogInterface dialog, int which) {
        dismissDialog();
        // The listener receives trimmed text read from the fields after the dialog is dismissed.
        if (credentialsListener != null) {
            credentialsListener.onCredentialsEntered(host, realm, getUsernameText(), getPasswordText());
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismissDialog();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    /**
     * A cancel by the back key is reported to the same cancel listener as the cancel button.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        dismissDialog();
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCredentialsListener(CredentialsListener credentialsListener) {
        this.credentialsListener = credentialsListener;
    }

    public void show() {
        dialog.show();
        usernameView.requestFocus();
        // Runs after dialog.show because the buttons exist only once the dialog is shown; login
        // stays disabled until the watcher sees both fields filled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }


    /**
     * Receives the challenge's host and realm together with the trimmed username and password.
     */
    public interface CredentialsListener {
        void onCredentialsEntered(String host, String realm, String username, String password);
    }

    /**
     * Told when the user cancels with the button or the back key.
     */
    public interface CancelListener {
        void onCancel();
    }
}
