/*
 * Link that opens a password-reset web page for the device locale in whichever app handles viewing
 * URLs. If that fails, it shows a message dialog.
 */
package app.ui.links;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.cisco.im.intune.R;

import java.util.Locale;

import app.startup.DialogUtils;

public class ForgotPasswordSpan extends ColoredLinkSpan {
    private final Context context;
    public ForgotPasswordSpan(Context context) {
        super(Color.rgb(51, 158, 254));
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Locale localeDefault = Locale.getDefault();
        // LangID joins language and country with an underscore, e.g. en_US for Locale.US, or en_
        // when the locale has no country.
        String forgotPasswordLink = String.format("https://www.webex.com/go/connect_forgot_pw?LangID=%s", localeDefault.getLanguage() + "_" + localeDefault.getCountry());
        Uri uri = Uri.parse(forgotPasswordLink);
        Intent defaultAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(defaultAppIntent);
        } catch (Exception e) {
            DialogUtils.showMessage(context, context.getString(R.string.signin_reset_password_fail), context.getString(R.string.signin_reset_password_no_browser));
        }
    }
}
