/*
 * One shared instance builds the dialog on demand from the WebView's context. A user-name field
 * and a masked password field sit in a vertical layout. Every way out of the dialog answers the
 * HttpAuthHandler exactly once: OK proceeds with the typed text, and the Cancel button, Back or a
 * tap outside cancels.
 */
package com.cisco.jabber.signin.sso;

import android.content.Context;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks the user for a user name and password when a sign-in page needs HTTP authentication, and
 * answers the page's request with them; cancelling the dialog cancels the request.
 */
public final class HttpAuthDialogProvider {
    private static final HttpAuthDialogProvider INSTANCE = new HttpAuthDialogProvider();

    private HttpAuthDialogProvider() {
    }

    public static HttpAuthDialogProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The dialog is titled with the host and realm. meeting tells a meeting sign-in page from the
     * account's; both are answered the same way.
     */
    public void showHttpAuthDialog(WebView view, final HttpAuthHandler handler, String host, String realm,
                                   boolean meeting) {
        Context context = view.getContext();
        final EditText userName = new EditText(context);
        userName.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText password = new EditText(context);
        // The password variation masks the characters as they are typed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(userName);
        fields.addView(password);

        new AlertDialog.Builder(context)
                .setTitle(realm == null || realm.isEmpty() ? host : host + " : " + realm)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        handler.proceed(userName.getText().toString(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.cancel())
                .setOnCancelListener(dialog -> handler.cancel())
                .show();
    }
}
