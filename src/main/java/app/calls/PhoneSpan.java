/*
 * Makes a phone number in text tappable and underlined; a tap marks the span clicked and opens a
 * bottom-sheet menu titled with the number. Which call and message items appear depends on three
 * things: whether the device can send SMS, whether the span is for a video call, and whether phone
 * services are disabled. Copy and forward are always listed last, and the selected item's string
 * resource id picks the action applied to the stored number.
 */
package app.calls;

import android.app.Activity;
import android.net.Uri;
import android.text.TextPaint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.TouchableSpan;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.ClipboardUtils;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import app.compat.ActivityFinder;
import app.compat.ViewUtils;
import app.teams.share.ForwardHelper;
import app.ui.dialog.BottomSheetMenu;

/**
 * Custom Phone Span to show bottom menu options when clicked.
 */

public class PhoneSpan extends TouchableSpan {
    private String number;
    /**
     * When true, the send-message item is never offered, and a call is placed by parsing the
     * number as a URI instead of dialing it.
     */
    private boolean videoCall;

    public PhoneSpan(String number, boolean videoCall) {
        this.number = number;
        this.videoCall = videoCall;
    }

    private void showMenu(View view) {
        final Activity activity = ActivityFinder.findActivity(view);

        boolean isCapableOfTransmittingDigits = JabberUtils.canSendSms(activity);

        // Show the appropriate option menu based upon the capabilities of the phone and user's ability to make calls.
        BottomSheetMenu.Builder builder = new BottomSheetMenu.Builder(activity)
                .setTitleText(number);

        // Case example: an SMS-capable device with videoCall false gets the call and send-message
        // items without any check of phone services. With videoCall true, or with no SMS
        // capability, the call item appears only while phone services are not disabled, and
        // send-message never appears.
        if (isCapableOfTransmittingDigits && !videoCall) {
            builder
                    .addStringItem(R.string.imp_chat_action_make_call)
                    .addStringItem(R.string.imp_chat_action_send_message);
        } else {
            if (!JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isPhoneServicesDisabled()) {
                builder.addStringItem(R.string.imp_chat_action_make_call);
            }
        }

        builder.addStringItem(R.string.copy)
               .addStringItem(R.string.forward)
               .setListener(new BottomSheetMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, @StringRes int itemRes) {
                        switch (itemRes) {
                            case R.string.imp_chat_action_make_call:
                                // Video spans hand the number to the URI handler as a parsed URI;
                                // audio spans pass the raw number string.
                                if(videoCall) {
                                    CallLauncher.handleUri(activity,Uri.parse(number));
                                } else {
                                    CallLauncher.callNumber(activity, number);
                                }
                                break;
                            case R.string.imp_chat_action_send_message:
                                IntentUtils.sendSms(activity, number);
                                break;
                            case R.string.copy:
                                ClipboardUtils.copyToClipboard(activity, number);
                                break;
                            case R.string.forward:
                                ForwardHelper.forward(activity, number);
                                break;
                        }
                    }
                })
               .build();
    }

    @Override
    public void onLongPress(View view) {

    }

    @Override
    public void onClick(@NonNull View view) {
        ViewUtils.markSpanClicked(view);
        showMenu(view);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Keeps the base span styling and adds an underline on top of it.
        super.updateDrawState(ds);
        ds.setUnderlineText(true);
    }
}
