/*
 * Static helpers that turn a user's request to call into the right action and drive ringtone and
 * camera orientation for calls. A URI or number enters through handleUri, callNumber or placeCall;
 * placeCall rejects taps that come too fast, and startCall then picks the native dialer, a
 * warning, a dialog or dialOnDevice. dialOnDevice sends the digits into the current call if one is
 * active or held, and otherwise starts a new call. The class keeps two static fields shared by all
 * callers: the time of the last accepted call tap and the last incoming-call intent.
 */
package com.cisco.jabber.service.telephony;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCaptureOrientation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.telephony.call.CallIncomingActivity;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import app.compat.AudioRouteState;
import app.notification.NotificationHelper;
import app.startup.DialogUtils;
import app.startup.ToastHelper;
import app.telephony2.PinPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to perform actions for calling, includes showing calling
 * ring UI, playing ringtone, showing calling prompt, etc.
 */
public final class CallLauncher {

    private CallLauncher() {}

    /**
     * Time in milliseconds of the last tap that isDoubleClick let through. It starts at zero, so
     * the first tap always passes, because the current time minus zero is far above 500.
     */
    private static long lastCallClickTime = 0;

    /**
     * Most recent intent built by launchIncomingCall. It is null until the first incoming call
     * screen is launched, and getLastIntent returns it as stored.
     */
    private static Intent lastIntent = null;

    /**
     * Reads the same phone-config flag that startCall and showNativeCallPrompt check to choose
     * their paths.
     */
    public static boolean isFeatureEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled();
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }

    /**
     * Strips the scheme part from a uri string.
     */
    public static String extractNumber(String uri) {
        String strippedUri;
        final Uri uriObj = Uri.parse(uri);
        if (uriObj.isOpaque()) {
            strippedUri = uri.substring(uri.indexOf(":") + 1);
        } else {
            strippedUri = uri.substring(uri.indexOf("://") + 3);
        }
        return strippedUri;
    }

    /**
     * Helper function to get a String[] out of a delimited String. Blank and duplicate entries are removed.
     * This function is not equivalent to TextUtils.split because it removes duplicates.
     */
    private static String[] splitUnique(String text, String expression) {
        // The expression is treated as a regular expression. A literal ";" needs no escaping.
        final String[] strings = TextUtils.split(text, expression);
        List<String> stringList = new ArrayList<>();

        for (String string : strings) {
            // The blank check looks at the trimmed entry, but the entry is stored untrimmed, and
            // duplicates are compared exactly. "100;;100;200" becomes ["100","200"], while " 100"
            // and "100" would both be kept.
            if ((!TextUtils.isEmpty(string.trim())) && (!stringList.contains(string)))
                stringList.add(string);
        }

        // Convert back to a String[]
        String[] finalStrings = new String[stringList.size()];
        finalStrings = stringList.toArray(finalStrings);
        return finalStrings;
    }

    /**
     * Returns true when under 500 ms have passed since the last accepted tap. A rejected tap does
     * not move the timestamp. With taps at 1000, 1300 and 1600 ms, the tap at 1300 is rejected
     * (300 ms) and the tap at 1600 is accepted (600 ms after 1000).
     */
    private static boolean isDoubleClick() {
        long clickTime = System.currentTimeMillis();
        // protect several fast click.
        final int MIN_INTERVAL = 500;
        if ((clickTime - lastCallClickTime) < MIN_INTERVAL) {
            return true;
        }
        lastCallClickTime = clickTime;
        return false;
    }

    private static boolean isCallSlotFull(TelephonyController telephonyController) {
        // A null controller counts as "not full", so startCall goes on to its other checks instead
        // of showing the max-calls toast.
        return (telephonyController != null) ? !telephonyController.hasLessThanTwoOngoingCalls() : false;
    }

    /**
     * The call starts from the application context, so NEW_TASK is required. REORDER_TO_FRONT
     * brings an existing incoming-call screen forward instead of stacking another. CLEAR_TOP is
     * added only when a PIN is required. The intent is saved in lastIntent before the activity
     * starts.
     */
    public static void launchIncomingCall(Context context, String conversationId, boolean needEnterAnimation) {
        Intent intent = new Intent(context.getApplicationContext(),
                CallIncomingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (PinPolicy.isPinRequired()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("CONVERSATION_ID", conversationId);
        intent.putExtra("NEED_ENTER_ANIMATION", needEnterAnimation);
        lastIntent = intent;
        context.startActivity(intent);
    }

    /**
     * Uses the same "CONVERSATION_ID" extra key as the incoming screen, but starts from the
     * caller's context and does not update lastIntent.
     */
    public static void launchCallInProgress(final Context context, final String sessionId) {
        Intent intent = new Intent(context, CallInProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("CONVERSATION_ID", sessionId);
        ContextCompat.startActivity(context, intent, null);
    }


    public static void openNumber(Context context, String number) {
        IntentUtils.dialPhone(context, number);
    }

    /**
     * The checks run in this order: a missing delegate logs and returns; a ParkRevert call plays
     * the reverting ringtone; two or more ongoing conversations play only the call-waiting tone;
     * anything else plays the normal ringtone. The call-waiting branch skips prepareForRingtone,
     * so the audio route is left as the existing call has it.
     */
    public static void playRingtone(String conversationId) {
        final TelephonyController telephonyController =
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        TelephonyConversationDelegate telephonyConversationDelegate =
                telephonyController.getOrCreateDelegateById(conversationId);
        if (telephonyConversationDelegate == null) {
            Logger.debug(Logger.LoggerModule.AUDIO_ROUTE, AudioServiceManager.class,
                    "playRingTone", "telephonyConversationDelegate is null");
            return;
        }
        final AudioServiceManager audioServiceManager = JcfServiceManager.getInstance().getAudioServiceManager();
        if(telephonyConversationDelegate.getCallState() == VoiceCallState.ParkRevert) {
            Logger.debug(Logger.LoggerModule.AUDIO_ROUTE, AudioServiceManager.class,
                    "playCallRevertingTone", "Play Reverting RingTone");
            audioServiceManager.prepareForRingtone();
            JcfServiceManager.getInstance().getRingtoneManager().playRevertingRingtone();
        } else if (telephonyController.getOngoingConversationIds().size() > 1) {
            JcfServiceManager.getInstance().getRingtoneManager().playCallWaitingTone();
        } else {
            audioServiceManager.prepareForRingtone();
            Logger.debug(Logger.LoggerModule.AUDIO_ROUTE, NotificationHelper.class, "playRingtone", "Set to RingTone");
            JcfServiceManager.getInstance().getRingtoneManager().playRingtone();
        }
    }

    /**
     * On tablets the mapping depends on which camera is capturing; on other devices it depends on
     * rotation alone.
     */
    public static void setCaptureOrientation(final TelephonyService service, final int rotation) {
        // Tablets also take the selected camera into account.
        boolean currentOrientation;
        if (AudioRouteState.isTablet()) {
            currentOrientation = CallController.isFrontCamera();
            applyOrientationForDevice(service, rotation, currentOrientation);
        }else {
            applyOrientationDefault(service, rotation);
        }
    }

    /**
     * Rotation values 0 to 3 are the Surface.ROTATION_0 to ROTATION_270 steps. With the front
     * camera, 0, 1, 2 and 3 map to Up, Right, Down and Left. With the back camera, each result is
     * mirrored: Down, Left, Up and Right. For example, a tablet at rotation 1 using the back
     * camera gets Left. Any other value sets nothing and logs nothing. CallController also calls
     * this right after switching cameras.
     */
    static void applyOrientationForDevice(TelephonyService service, int rotation, boolean currentOrientation) {
        if (currentOrientation) {
            if ( rotation == 0 ) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Up);
            } else if ( rotation == 2 ) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Down);
            } else if (rotation == 1) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Right);
            } else if (rotation == 3) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Left);
            }
        }else {
            if (rotation == 0 ) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Down);
            } else if (rotation == 2) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Up);
            } else if (rotation == 1) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Left);
            } else if (rotation == 3) {
                service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Right);
            }
        }
    }

    /**
     * For non-tablets, 0, 1, 2 and 3 map to Up, Left, Down and Right. This differs from the tablet
     * front-camera mapping for rotations 1 and 3. Only this path logs a warning for an
     * out-of-range rotation.
     */
    private static void applyOrientationDefault(final TelephonyService service, final int rotation) {
        if ( rotation == 0 ) {
            service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Up);
        } else if ( rotation == 2 ) {
            service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Down);
        } else if ( rotation== 1 ) {
            service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Left);
        } else if ( rotation == 3 ) {
            service.setCaptureOrientation(TelephonyCaptureOrientation.CaptureOrientation_Right);
        }else {
            Logger.warn(Logger.LoggerModule.TELEPHONY, CallLauncher.class, "setCaptureOrientation", 
                    "invalid value of rotation:%d", rotation);
        }
    }

    /**
     * startCall shows this when the device has no telephony to fall back on, or when a SIP URI
     * can't be dialed because the device isn't connected.
     */
    public static void showInvalidUriDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.call_sip_uri_failed);
        builder.setMessage(R.string.call_sip_uri_failed_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Item 0 is checked from the start, so getCheckedItemPosition gives a valid index even if the
     * user presses the call button without choosing. The chosen number goes through placeCall, so
     * the double-tap guard still applies.
     */
    private static void showLineChooser(final Context context, final String[] numbers) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.imp_chat_action_make_call);
        DialogInterface.OnClickListener dialogInterfaceClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                placeCall(context, numbers[selectedPosition]);
            }
        };
        builder.setPositiveButton(context.getString(R.string.cross_launch_call), dialogInterfaceClickListener);
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setSingleChoiceItems(numbers, 0, null);
        builder.create().show();
    }

    /**
     * Emergency numbers are not dialed here; the user is told to use the phone's own dialer.
     */
    public static void handleEmergencyNumber(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.cannot_call);
        builder.setMessage(R.string.call_emergency_not_supported_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public static void showSipDisabledDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.cannot_call);
        builder.setMessage(R.string.call_sip_uri_disabled_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The title and message depend on whether phone service is enabled, but both variants offer
     * the same action: OK hands the number to IntentUtils.dialNumber.
     */
    private static void showNativeCallPrompt(final Context context, final String number) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()) {
            builder.setTitle(R.string.call_dialog_title);
            builder.setMessage(R.string.use_native_call_message);
        } else {
            builder.setTitle(R.string.call_im_only_title);
            builder.setMessage(R.string.call_im_only_message);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentUtils.dialNumber(context, number);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The normal entry point for calling. It always runs startCall with uriHandler false, so a
     * failure leads to the native-call prompt rather than a service-error toast.
     */
    public static void placeCall(Context context, String number) {
        if (!isDoubleClick()) {
            startCall(context, number, false);
        }
    }

    public static void startCall(final Context context, String number, boolean uriHandler) {
        // The log is written before the empty-number check, so empty requests are logged too.
        Logger.info(Logger.LoggerModule.TELEPHONY, CallLauncher.class, "startCall",
                "startCall, call number = %s, status = %s, uri handler = %s",
                JabberUtils.stripAfterComma(number),
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                        .getConnectionStatus(), uriHandler);
        if (TextUtils.isEmpty(number)) {
            return;
        }
        final TelephonyController telephonyController =
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        // This test comes first, before the phone-service flag, so numbers meant for the native
        // dialer never reach the in-app call paths.
        if (telephonyController.shouldUseNativeDialer(number)) {
            // Hand the number to the native dialer
            if (JabberUtils.hasTelephony(context)) {
                openNumber(context, number);
            } else {
                showInvalidUriDialog(context);
            }
        } else {
            if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()) {
                // isInCall is true while a native mobile call is ringing or off-hook, so an in-app
                // call is refused then.
                if (CallStateListener.isInCall()) {
                    final Toast toast = ToastHelper.makeWarningToastFromText
                            (context, context.getText(R.string.call_unable_to_make_call_native_mobile_call_active),
                                    Toast.LENGTH_LONG);
                    toast.show();
                } else if (isCallSlotFull(telephonyController)) {
                    final Toast toast = ToastHelper.makeWarningToastFromText
                            (context, context.getText(R.string.call_max_supported_calls_reached_msg),
                                Toast.LENGTH_LONG);
                    toast.show();
                } else if (telephonyController.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected) {
                    dialOnDevice(number, true);
                } else if (JabberUtils.isValidSipUri(number)) {
                    showInvalidUriDialog(context);
                } else if (uriHandler) {
                    final Toast toast = ToastHelper.makeWarningToastFromText
                            (context, context.getString(R.string.call_unable_to_make_call_service_error),
                                    Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    if (JabberUtils.hasTelephony(context)) {
                        showNativeCallPrompt(context, number);
                    } else {
                        showInvalidUriDialog(context);
                    }
                }
            } else { // Phone service not enabled
                // With phone service off, URI-handler requests get an app-level message instead of
                // an offer to use the native dialer.
                if (uriHandler) {
                    DialogUtils.showMessage(context, context.getString(R.string.app_name),
                            context.getString(R.string.call_unable_to_make_call_service_forbid));
                } else {
                    if (JabberUtils.hasTelephony(context)) {
                        showNativeCallPrompt(context, number);
                    } else {
                        showInvalidUriDialog(context);
                    }
                }
            }
        }
    }

    /**
     * For example, "tel:100;200;100" becomes "100;200;100", then ["100","200"], and the line
     * chooser opens. "tel:100;" reduces to ["100"] and is called directly. "tel:;" reduces to no
     * entries, and nothing happens.
     */
    public static void handleUri(final Context context, Uri url) {
        String number = extractNumber(url.toString());
        if (number.contains(";")) {
            String[] numbers = splitUnique(number, ";");
            if (numbers.length == 1) {
                placeCall(context, numbers[0]);
            } else if (numbers.length > 1) {
                showLineChooser(context, numbers);
            }
        } else {
            placeCall(context, number);
        }
    }

    public static void callNumber(final Context context, final String number) {
        placeCall(context, number);
    }


    /**
     * If the current conversation is active or on hold, the number is sent into that call as a
     * dial string. Otherwise a new call is started. startCall reaches this only when the device is
     * Connected.
     */
    private static void dialOnDevice(final String number, final boolean easyCall) {
        if (TextUtils.isEmpty(number)) {
            return;
        }

        final TelephonyController telephonyController =
                JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        final TelephonyConversationDelegate callingSession = telephonyController.getCurrentConversationDelegate();
        boolean handled = false;

        if (callingSession != null) {
            if (callingSession.isCallActive() || callingSession.isCallOnHold()) {
                handled = true;
            }

            if (handled) {
                callingSession.sendDialString(number);
            }
        }
        if (!handled) {
            // No call to dial into, so start a new one.
            telephonyController.startCall(number);
        }
    }

    /**
     * Starts a peer-to-peer call straight from the contact, without the double-tap guard or any of
     * startCall's routing checks.
     */
    public static void callContact(final Contact contact) {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startP2PCall(contact);
    }

    public static void stopRingtone2() {
        // Stops the ringtone first and then every other tone, such as call waiting or reverting.
        Logger.debug(Logger.LoggerModule.AUDIO_ROUTE, NotificationHelper.class, "stopRingtone()", null);
        JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
        JcfServiceManager.getInstance().getRingtoneManager().stopAllTones();
    }
}
