package com.cisco.jabber.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import app.compat.SdkLevels;
import app.startup.ToastHelper;
import com.cisco.im.intune.R;

import java.util.ArrayList;

public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Bring up the dialer keypad with the specified number
     *
     * @param context context
     * @param number  the string number
     */
    public static void dialNumber(Context context, String number) {

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // SIP URIs cannot be dialled natively. While a mobile call is off-hook, a toast is shown
        // instead of opening the dialer.
        if (JabberUtils.isValidSipUri(number)) {
            ToastHelper.makeWarningToastFromText(context, context.getText(R.string.native_not_support_uri_dialling), Toast.LENGTH_LONG).show();
        } else if (manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            ToastHelper.makeWarningToastFromText(context, context.getText(R.string.call_unable_to_make_call_native_mobile_call_active), Toast.LENGTH_LONG).show();
        } else {
            Intent callIntent = new Intent();

            // We need to add FLAG_ACTIVITY_NEW_TASK if we are not in context
            // of an existing activity because Android disallows starting
            // new activities from outside an activity context.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setAction(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + number));
            try {
                IntentUtils.startActivitySafely(context, callIntent);
            } catch (Exception e) {
                ToastHelper.makeWarningToastFromText(context, context.getText(R.string.no_cell_phone_call), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Brings up the email composing interface with the specified email address
     *
     * @param context You must provide a Context.
     * @param to      email address
     */
    public static void composeEmail(Context context, String to) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + to));
        startActivitySafely(context, intent);
    }

    /**
     * @param mutableFlag mutable to add  FLAG_MUTABLE if true or FLAG_IMMUTABLE
     *                    if false. On API level S and above.
     * @param baseFlags   base flags
     * @return baseFlags or'd with FLAG_IMMUTABLE or FLAG_MUTABLE
     */
    public static int withMutabilityFlag(Boolean mutableFlag, int baseFlags) {
        // Below Android S the flags are returned unchanged. On S and above, exactly one mutability
        // flag is added; for example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE when false is passed. mutableFlag is unboxed there, so it must not be
        // null.
        if (SdkLevels.isAtLeastS) {
            if (mutableFlag) {
                baseFlags |= PendingIntent.FLAG_MUTABLE;
            } else {
                baseFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
        }

        return baseFlags;
    }

    /**
     * A launch that throws, for example when no activity handles the intent, is logged and
     * ignored.
     */
    public static void launchSafely(@NonNull ActivityResultLauncher<Intent> startActivityResultLavncher, @NonNull Intent intent) {
        try {
            startActivityResultLavncher.launch(intent);
        } catch (Exception e) {
            Logger.info(Logger.LoggerModule.JABBER, IntentUtils.class, "startActivityForResultSafely", "");
        }
    }

    public static void launchFromFragment(@NonNull Fragment fragment, @NonNull ActivityResultLauncher<Intent> startActivityResultLavncher, @NonNull Intent intent) {
        IntentsKt.launchIfResolvable(fragment, startActivityResultLavncher, intent);
    }

    public static void openUrl(Context context, String url) {
        // Input without an http or https scheme is passed through URLUtil.guessUrl, which adds a
        // scheme.
        if (!URLUtil.isNetworkUrl(url)) {
            url = URLUtil.guessUrl(url);
        }
        IntentsKt.openUrl(context, url);
    }

    public static void openPlayStore(Context context, String packageName) {

        Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The Play Store app is preferred. If it is not installed, the same link goes to any
        // handler, usually a browser.
        intent.setPackage("com.android.vending");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivitySafely(context, intent);
        }
    }

    /**
     * Bring up the dialer keypad with the specified number
     *
     * @param context such as the context of a new task
     * @param number  the string number
     */
    public static void dialPhone(Context context, String number) {
        Intent callIntent = new Intent();

        // We need to add FLAG_ACTIVITY_NEW_TASK if we are not in context
        // of an existing activity because Android disallows starting
        // new activities from outside an activity context.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setAction(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivitySafely(context, callIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void openChannelSettings(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // The package must equal the application id, or Settings will not find the channel.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, "com.cisco.im.intune");
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        startActivitySafely(context, intent);
    }

    /**
     * Brings up the messaging composing interface with the specified number
     *
     * @param context You must provide a Context.
     * @param number  This must be a phone number. It can't be a sip uri.
     */
    public static void sendSms(Context context, String number) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + number));
        startActivitySafely(context, intent);
    }

    /**
     * Brings up the email composing interface with the specified
     * email address, subject, message and attachments.
     *
     * @param context You must provide a Context.
     * @param to      email address
     * @param subject email subject
     * @param message email message
     */
    public static void sendEmailWithAttachments(Context context, String to, String subject,
                                                String message, ArrayList<String> attachmentsPaths) {
        IntentsKt.sendEmailReport(context, to, subject, message, attachmentsPaths);
    }

    /**
     * Failures, such as no matching activity or a missing NEW_TASK flag outside an Activity, are
     * logged and swallowed, so callers get no signal.
     */
    public static void startActivitySafely(@NonNull Context context, @NonNull Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.info(Logger.LoggerModule.JABBER, IntentUtils.class, "startActivitySafely", "");
        }
    }

    public static void startActivityForResultSafely(@NonNull Activity activity, int requestCode, @NonNull Intent intent) {
        IntentsKt.startActivityForResultSafely(activity, requestCode, intent);
    }

    public static void launchIntent(@NonNull Context context, @NonNull Intent intent) {
        IntentsKt.startActivitySafely(context, intent);
    }
}
