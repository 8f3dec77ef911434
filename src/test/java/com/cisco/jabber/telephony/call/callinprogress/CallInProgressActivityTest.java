package com.cisco.jabber.telephony.call.callinprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListPopupWindow;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallsWorld;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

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

    /** A view of an open popup window (the call screen's menus are popups over it). */
    private static View popupView(int id) {
        Object windows = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(CallInProgressActivityTest.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> roots = ReflectionHelpers.getField(windows, "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no open popup holds the view");
    }

    @Test
    public void speakerFromTheAudioButtonThenHoldAndResume() {
        control(R.string.menu_audio_devices).performClick();
        CallsWorld.idle();
        ListPopupWindow devices = ShadowListPopupWindow.getLatestListPopupWindow();
        devices.performItemClick(1);
        CallsWorld.idle();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        popupView(R.id.call_more_item_hold).performClick();
        CallsWorld.idle();
        TelephonyConversation call = SFHelper.getTelephonyService().getConversationbyId(conversationId);
        assertEquals(VoiceCallState.Hold, call.getCallState());
        activity.findViewById(R.id.call_resume).performClick();
        CallsWorld.idle();
        assertEquals(VoiceCallState.Connected, call.getCallState());
    }
}
