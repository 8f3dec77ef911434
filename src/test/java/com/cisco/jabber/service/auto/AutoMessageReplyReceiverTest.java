/*
 * Tests the car actions of chat notifications. A reply typed on a notification is sent to that
 * notification's conversation and marks it read, while an empty reply does neither. The hidden
 * heard action marks the chat read without sending. receive signs in, waits until chat is
 * available, delivers a message, and waits for the notification whose action intent carries the
 * sender as conversation_uri. reply fills a RemoteInput result and fires the first action. Each
 * test uses its own sender, so a notification is matched to its message by address alone.
 */
package com.cisco.jabber.service.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.setting.SignedInUser;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** R1: a message heard or answered in the car, from its chat notification, is marked read, and the answer is sent to its own chat. */
@RunWith(RobolectricTestRunner.class)
public class AutoMessageReplyReceiverTest {
    private static final String FRIEND = "car.friend@example.test";
    private static final String OTHER = "car.other@example.test";
    private static final String HEARD = "car.heard@example.test";
    private static final String FIRST = "car.first@example.test";
    private static final String SECOND = "car.second@example.test";

    /**
     * Application context through which the notification manager is read and PendingIntents are
     * sent.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The chat notification the message posted, as the car reads it. */
    private Notification receive(String from, String text) {
        ImServerSide.setPushOffered(false); // messages are announced by the app itself, not by push
        SignedInUser.signIn();
        waitFor(com.cisco.jabber.utils.ChatUtils::isChatAvailable);
        ImServerSide.receiveMessage(null, from, text);
        // A one-element array lets the lambda keep what it found across polls, since it cannot
        // assign a local. Once found, a later null lookup does not clear it.
        Notification[] posted = new Notification[1];
        waitFor(() -> {
            Notification shown = notificationOf(from);
            posted[0] = shown != null ? shown : posted[0];
            return posted[0] != null;
        });
        return posted[0];
    }

    /**
     * Returns the posted notification that has any action wrapping an intent whose
     * conversation_uri equals the given URI, or null if none does. The wrapped intent is read from
     * the PendingIntent's shadow.
     */
    private Notification notificationOf(String conversation) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
                PendingIntent action = NotificationCompat.getAction(n, i).getActionIntent();
                if (conversation.equals(shadowOf(action).getSavedIntent().getStringExtra("conversation_uri"))) {
                    return n;
                }
            }
        }
        return null;
    }

    private void reply(Notification notification, String text) throws Exception {
        // The reply action is taken to be the first one. Its first RemoteInput's result key is the
        // key the text is stored under.
        NotificationCompat.Action action = NotificationCompat.getAction(notification, 0);
        assertNotNull(action.getRemoteInputs());
        Intent answer = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
        // A fresh RemoteInput with the same key is built only to put the bundle into the answer
        // intent, the way the system does when a user replies.
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(action.getRemoteInputs()[0].getResultKey()).build()},
                answer, results);
        // The action's PendingIntent is sent with the answer intent filled in, and the main looper
        // is then idled so the receiver's work runs before the checks.
        action.getActionIntent().send(app, 0, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyFromTheCarIsSentAndMarksTheChatRead() throws Exception {
        Notification notification = receive(FRIEND, "are you driving?");

        reply(notification, "on my way");

        assertEquals(Collections.singletonList("on my way"), ImServerSide.sentMessages(FRIEND));
        // readUpTo must be positive once the chat is marked read; the exact value is not checked.
        assertTrue(ImServerSide.readUpTo(FRIEND) > 0);
    }

    @Test
    public void emptyReplySendsNothing() throws Exception {
        Notification notification = receive(OTHER, "still there?");

        reply(notification, "");

        assertTrue(ImServerSide.sentMessages(OTHER).isEmpty());
        // Zero shows the empty reply did not mark the chat read either.
        assertEquals(0, ImServerSide.readUpTo(OTHER));
    }

    @Test
    public void replyReachesTheConversationItAnswers() throws Exception {
        Notification first = receive(FIRST, "lunch at noon?");
        // A second conversation's notification is posted too, so replying through the wrong one
        // would send to SECOND.
        receive(SECOND, "the meeting moved");

        reply(first, "yes");

        assertEquals(Collections.singletonList("yes"), ImServerSide.sentMessages(FIRST));
        assertTrue(ImServerSide.sentMessages(SECOND).isEmpty());
    }

    @Test
    public void heardMessageMarksTheChatRead() throws Exception {
        Notification notification = receive(HEARD, "call me later");

        // The heard action is the first invisible action, sent with no fill-in intent.
        NotificationCompat.getInvisibleActions(notification).get(0).getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ImServerSide.readUpTo(HEARD) > 0);
        assertTrue(ImServerSide.sentMessages(HEARD).isEmpty());
    }
}
