/*
 * refresh() works out the tip from the telephony services each time it is called. Nothing is
 * watched, so refresh has to be called again whenever desk phone mode or forwarding may have
 * changed. Desk phone mode takes precedence over forwarding.
 */
package com.cisco.jabber.recents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;

/**
 * The tip above the call history that tells where incoming calls go: to the desk phone while the
 * app is in desk phone mode, or to the forwarding target while call forwarding is on. Hidden when
 * neither holds.
 */
public class CallForwardingTipsView extends AppCompatTextView {

    public CallForwardingTipsView(Context context) {
        super(context);
    }

    public CallForwardingTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        JcfServiceManager serviceManager = JcfServiceManager.getInstance();
        // This check returns early, so forwarding is never shown while the app is in desk phone
        // mode.
        if (serviceManager.getTelephonyServiceManager().getTelephonyController().isDeskPhoneMode()) {
            setText(R.string.call_forwarding_tip_desk_phone);
            setVisibility(View.VISIBLE);
            return;
        }
        TelephonyLineDelegate line = serviceManager.getTelephonyServiceManager().getLineDelegate();
        String target = null;
        // Voicemail, Mobile and Home map to fixed strings, and Number shows the line's forward
        // number. Any other state leaves target null, which hides the tip.
        TelephonyCallForwardState state = line.getCallForwardState();
        if (state == TelephonyCallForwardState.Voicemail) {
            target = getContext().getString(R.string.call_forwarding_voicemail);
        } else if (state == TelephonyCallForwardState.Mobile) {
            target = getContext().getString(R.string.call_forwarding_mobile);
        } else if (state == TelephonyCallForwardState.Home) {
            target = getContext().getString(R.string.call_forwarding_home);
        } else if (state == TelephonyCallForwardState.Number) {
            // If the line returns null here, the tip is hidden as well.
            target = line.getCallForwardNumber();
        }
        if (target != null) {
            // The target fills the placeholder in call_forwarding_tip_forwarded.
            setText(getContext().getString(R.string.call_forwarding_tip_forwarded, target));
            setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden tip takes no space above the list.
            setVisibility(View.GONE);
        }
    }
}
