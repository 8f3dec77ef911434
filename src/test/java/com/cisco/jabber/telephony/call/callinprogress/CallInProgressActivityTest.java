package com.cisco.jabber.telephony.call.callinprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallsWorld;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G4: the in-call controls of the call screen act on the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInProgressActivityTest {

    private String conversationId;
    private CallInProgressActivity activity;

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall("2001");
        CallsWorld.idle();
        conversationId = SFHelper.getTelephonyService().getLocalConversations().get(0).getConversationId();
        TelephonyServerSide.remoteAnswers(conversationId);
        CallsWorld.idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallInProgressActivity.class)
                .putExtra("CONVERSATION_ID", conversationId);
        activity = Robolectric.buildActivity(CallInProgressActivity.class, intent).setup().get();
    }

    private View control(int descriptionResId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(descriptionResId),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void muteThenEndActOnTheCall() {
        control(R.string.mute).performClick();
        CallsWorld.idle();
        TelephonyConversation call = SFHelper.getTelephonyService().getConversationbyId(conversationId);
        assertTrue(call.getIsAudioMuted());
        control(R.string.unmute);

        control(R.string.call_control_end).performClick();
        CallsWorld.idle();
        assertNull(SFHelper.getTelephonyService().getConversationbyId(conversationId));
    }
}
