/*
 * Covers the incoming-call screen. setUp signs in with phone number 1000, has the server ring in a
 * call from 2002 and idles until the app has reacted. The screen is always built from the content
 * intent of the ringing notification with id 1009, as tapping that notification would open it.
 * Each test then answers, declines or hangs up from the far end, idles again, and checks the call
 * state and the activity.
 */
package com.cisco.jabber.telephony.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAcceptanceState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G3: a call comes in, the incoming-call screen shows the caller, and the user answers or declines.
 */
@RunWith(RobolectricTestRunner.class)
public class CallIncomingActivityTest {

    /**
     * The conversation id the server returns for the ringing call; the notification intent and the
     * telephony service are both checked against it.
     */
    private String conversationId;

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
        conversationId = TelephonyServerSide.incomingCall("2002", "Bob Far", false);
        // Idling lets the app post the ringing notification before any test reads it.
        CallsWorld.idle();
    }

    private Intent incomingCallIntent() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1009);
        assertNotNull("incoming call notification", notification);
        // getSavedIntent returns the intent the notification's PendingIntent would deliver, so the
        // screen can be built the way tapping the notification builds it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void answeringFromTheIncomingScreenConnectsTheCallAndOpensTheCallScreen() {
        Intent intent = incomingCallIntent();
        assertEquals(CallIncomingActivity.class.getName(), intent.getComponent().getClassName());
        // The CONVERSATION_ID extra is what ties the screen to this particular call.
        assertEquals(conversationId, intent.getStringExtra("CONVERSATION_ID"));

        CallIncomingActivity activity = Robolectric.buildActivity(CallIncomingActivity.class, intent).setup().get();
        assertEquals("Bob Far", ((TextView) activity.findViewById(R.id.caller_name)).getText().toString());
        // The right button answers the call; the left one declines it.
        activity.findViewById(R.id.right_button).performClick();
        CallsWorld.idle();

        TelephonyConversation call = SFHelper.getTelephonyService().getConversationbyId(conversationId);
        assertEquals(TelephonyConversationAcceptanceState.Accepted, call.getAcceptanceState());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Answering must also remove the ringing notification, not leave it posted.
        assertNull("ringing notification after answering", shadowOf(manager).getNotification(1009));
        // The call screen is started on the application rather than on the incoming activity, so
        // it is read from there.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallInProgressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningEndsTheCallAndClosesTheScreen() {
        CallIncomingActivity activity = Robolectric.buildActivity(CallIncomingActivity.class, incomingCallIntent())
                .setup().get();
        activity.findViewById(R.id.left_button).performClick();
        CallsWorld.idle();

        // A declined call is gone from the telephony service entirely, not merely marked as
        // rejected.
        assertNull(SFHelper.getTelephonyService().getConversationbyId(conversationId));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callThatStoppedRingingDoesNotOpenTheScreen() {
        Intent intent = incomingCallIntent();
        // The caller hangs up after the notification exists but before the screen opens, so the
        // stale intent must make the screen finish immediately instead of showing a call that has
        // ended.
        TelephonyServerSide.remoteHangsUp(conversationId);
        CallsWorld.idle();

        CallIncomingActivity activity = Robolectric.buildActivity(CallIncomingActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
