package com.cisco.jabber.service.fcm;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageCommandCode;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.setting.SignedInUser;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M1: with a push token registered, a pushed chat message reaches the chat list and is notified; so is a pushed meeting invite. */
@RunWith(RobolectricTestRunner.class)
public class JabberFirebaseMessagingServiceTest {
    private static final String BOB = "bob@example.test";

    private static JabberFirebaseMessagingService signInWithPushToken() {
        SignedInUser.signIn();
        JabberFirebaseMessagingService service = Robolectric.setupService(JabberFirebaseMessagingService.class);
        service.onNewToken("device-token-1");
        // the token is registered with the server before the server pushes
        waitFor(() -> PushTokenManager.getInstance().isImPushEnabled());
        return service;
    }

    @Test
    public void pushedMessageShowsInTheChatListWithANotification() {
        JabberFirebaseMessagingService service = signInWithPushToken();
        ImServerSide.pushPayload("payload-1", BOB, "are you there?");

        service.onMessageReceived(new RemoteMessage.Builder("sender@push.example").addData("body", "payload-1").build());
        InstantMessageManager im = JcfServiceManager.getInstance().getImServiceManager().getImServiceDelegate();
        waitFor(() -> im.findActiveConversation(BOB) != null);

        IMConversation chat = im.findActiveConversation(BOB);
        assertTrue(im.getP2pConversations().contains(chat));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = false;
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            notified |= "are you there?".equals(String.valueOf(
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue("no notification of the pushed message", notified);
    }

    @Test
    public void pushedMeetingInviteIsNotified() {
        signInWithPushToken();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The address's hash code, which the invite's notification id is built from, is below zero.
        ImServerSide.pushCommand("carol@example.test", InstantMessageCommandCode.IMCMD_MEETING_INVITE);
        waitFor(() -> shadowOf(notifications).getNotification("CONFERENCE_INVITATION_NOTIFICATION_TAG",
                "carol@example.test".hashCode()) != null);

        Notification invite = shadowOf(notifications).getNotification("CONFERENCE_INVITATION_NOTIFICATION_TAG",
                "carol@example.test".hashCode());
        assertNotNull("no notification of the pushed invite", invite);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cmr_invite_notification_content),
                String.valueOf(invite.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
