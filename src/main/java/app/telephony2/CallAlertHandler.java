/*
 * Listens to one telephony conversation, and when its call goes on hook without being ended
 * locally, shows a call-failed dialog chosen from flags in the shared CallStateManager; it also
 * sends state -1 for that call to WatchCallManager. The constructor registers with the delegate
 * and detach removes the registration, so events arrive only between those two calls. When a call
 * goes off hook or starts ringing, the remote-muted, recording and conference flags are cleared,
 * so flags left from an earlier call do not pick a later alert.
 */
package app.telephony2;

import android.content.Context;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallStateManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;

import app.init.WatchCallManager;

public class CallAlertHandler extends TelephonyConversationAdapter {

    private final TelephonyConversationDelegate conversationDelegate;
    private final Context context;

    /**
     * A null delegate is allowed; the handler then registers with nothing and never shows alerts.
     */
    public CallAlertHandler(final TelephonyConversationDelegate delegate) {
        conversationDelegate = delegate;
        if (conversationDelegate != null) {
            conversationDelegate.addConversationListener(this);
        }
        context = JabberApplication.getApplication();
    }

    public void detach() {
        if (conversationDelegate != null) {
            conversationDelegate.removeConversationListener(this);
        }
    }


    /* listener methods */

    @Override
    public void onVoiceCallStateChanged(VoiceCallState state, String conversationId) {
        // when the call has ended, show an alert for the reason it failed
        if (state == VoiceCallState.OnHook) {
            if (context != null) {
                CallStateManager csm = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager();
                // No alert is shown when the remote-muted flag is set or the delegate reports that
                // the call was ended locally.
                if (conversationDelegate != null &&
                        !csm.getRemoteMuted() && !conversationDelegate.isEndedLocally()) {
                    // The first case needs recording and screen sharing set with conference clear,
                    // and shows the network-change message. Otherwise, a set conference flag shows
                    // the VPN message. Any other combination shows nothing.
                    if (csm.getRecording() && !csm.getConference() && csm.getScreenSharing()) {
                        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onCallStateChanged", "Show Network Change Alert Dialog");
                        DialogActivity.show(context, R.string.call_failed_title,
                                R.string.network_change_msg, R.string.ok);
                        WatchCallManager.getInstance().sendCallState(conversationDelegate.getCallId(), -1);
                        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setRecording(false);
                    } else if (csm.getConference()) {
                        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onCallStateChanged", "Show VPN Start Alert Dialog");
                        DialogActivity.show(context, R.string.call_failed_title,
                                R.string.vpn_change_msg, R.string.ok);
                        WatchCallManager.getInstance().sendCallState(conversationDelegate.getCallId(), -1);
                        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setConference(false);
                        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setRecording(false);
                    }
                }

                // Cleared on every on-hook event that has a context, whether or not an alert was
                // shown.
                JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setScreenSharing(false);    // reset Flag
            }
        }

        // reset flags if call is started
        if (state == VoiceCallState.OffHook || state == VoiceCallState.RingOut || state == VoiceCallState.RingIn) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setRemoteMuted(false);
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setRecording(false);
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setConference(false);
        }
    }


}
