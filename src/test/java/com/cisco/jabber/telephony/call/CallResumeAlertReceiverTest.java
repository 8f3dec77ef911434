/*
 * Checks the resume prompt after a mobile call. The test signs in with a phone, places a call to
 * 2001 and has the far end answer. It then reports a mobile call going off-hook, holds the app's
 * call and reports the mobile call ending. The prompt that appears must resume the held call when
 * OK is pressed.
 */
package com.cisco.jabber.telephony.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * G10: a mobile call put the app's call on hold; when it ends the app asks to resume, and OK resumes the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallResumeAlertReceiverTest {

    @Test
    public void endOfAMobileCallOffersToResumeTheHeldCall() {
        CallsWorld.signInWithPhone("1000");
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall("2001");
        CallsWorld.idle();
        // The newly placed call is taken as the first local conversation, since it is the only one
        // in this test.
        TelephonyConversation call = SFHelper.getTelephonyService().getLocalConversations().get(0);
        TelephonyServerSide.remoteAnswers(call.getConversationId());
        CallsWorld.idle();

        // Off-hook reports the mobile call as active, and the app's call is held while that state
        // stands.
        CallStateListener.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        call.hold();
        CallsWorld.idle();
        // Returning to idle marks the end of the mobile call, which is what triggers the resume
        // question.
        CallStateListener.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5550100");
        CallsWorld.idle();

        // The most recently shown dialog is taken to be the resume prompt; its positive button is
        // OK.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallsWorld.idle();
        // After OK the held call is connected again.
        assertEquals(VoiceCallState.Connected, call.getCallState());
    }
}
