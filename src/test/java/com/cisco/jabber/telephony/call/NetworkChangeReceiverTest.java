/*
 * Sets up an answered call, sends the VPN change broadcast limited to the app's package, then has
 * the far end hang up. It checks that a DialogActivity then shows the VPN change message. The
 * broadcast alone shows nothing; the message comes after the call drops.
 */
package com.cisco.jabber.telephony.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G10: the app's own VPN change broadcast reaches the receiver the manifest declares, so a call that then
 * drops tells the user why.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    @Test
    public void callDroppedAfterTheVpnStartedSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        CallsWorld.signInWithPhone("1000");
        // Starting the call makes it the first local conversation, and the far end's answer makes
        // it a connected call before the VPN change.
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall("2001");
        CallsWorld.idle();
        String call = SFHelper.getTelephonyService().getLocalConversations().get(0).getConversationId();
        TelephonyServerSide.remoteAnswers(call);
        CallsWorld.idle();

        // As the app's service sends it when the VPN client reports it connected.
        app.sendBroadcast(new Intent("com.cisco.jabber.vpnchange").setPackage(app.getPackageName())
                .putExtra("vpn_change", true));
        // Draining the looper delivers the broadcast before the hang-up, so the receiver has
        // handled the change by the time the call ends.
        CallsWorld.idle();
        TelephonyServerSide.remoteHangsUp(call);
        CallsWorld.idle();

        Intent alert;
        // Other activities may be started before the alert, so started intents are skipped until
        // the first one for DialogActivity.
        do {
            alert = shadowOf(app).getNextStartedActivity();
        } while (!DialogActivity.class.getName().equals(alert.getComponent().getClassName()));
        // The dialog is built from that captured intent, and its message view must hold the VPN
        // change string.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, alert).setup().get();
        assertEquals(app.getString(R.string.vpn_change_msg),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }
}
