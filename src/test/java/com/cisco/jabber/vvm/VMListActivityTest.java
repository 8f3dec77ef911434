package com.cisco.jabber.vvm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * I1: the voicemail list screen; its "call voicemail" action dials the voicemail pilot.
 */
@RunWith(RobolectricTestRunner.class)
public class VMListActivityTest {

    @Test
    public void callVoicemailDialsThePilotNumber() {
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.setVoicemailPilot("8000");
        VMListActivity activity = Robolectric.buildActivity(VMListActivity.class).setup().get();
        CallsWorld.idle();

        shadowOf(activity).clickMenuItem(R.id.menu_call_vm);
        CallsWorld.idle();

        TelephonyConversationVector calls = SFHelper.getTelephonyService().getLocalConversations();
        assertEquals(1, calls.size());
        assertEquals("8000", calls.get(0).getRemoteParticipants().get(0).getTranslatedNumber());
    }
}
