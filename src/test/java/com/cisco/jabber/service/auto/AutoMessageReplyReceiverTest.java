package com.cisco.jabber.service.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.setting.SignedInUser;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** R1: a message heard or answered in the car is marked read, and the answer is sent to the chat. */
@RunWith(RobolectricTestRunner.class)
public class AutoMessageReplyReceiverTest {
    private static final String FRIEND = "car.friend@example.test";
    private static final String OTHER = "car.other@example.test";
    private static final String HEARD = "car.heard@example.test";

    private final Context app = RuntimeEnvironment.getApplication();



    private Intent reply(String conversation, String text) {
        Intent intent = new Intent("com.cisco.jabber.service.auto.ACTION_MESSAGE_REPLY")
                .putExtra("conversation_uri", conversation);
        Bundle results = new Bundle();
        results.putCharSequence("extra_remote_reply", text);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("extra_remote_reply").build()},
                intent, results);
        return intent;
    }

    private void receive(String from, String text) {
        SignedInUser.signIn();
        ImServerSide.receiveMessage(null, from, text);
        waitFor(() -> AutoMessageNotificationBuilder.findConversation(from) != null);
    }

    @Test
    public void replyFromTheCarIsSentAndMarksTheChatRead() {
        receive(FRIEND, "are you driving?");

        new AutoMessageReplyReceiver().onReceive(app, reply(FRIEND, "on my way"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("on my way"), ImServerSide.sentMessages(FRIEND));
        assertTrue(ImServerSide.readUpTo(FRIEND) > 0);
    }

    @Test
    public void emptyReplySendsNothing() {
        receive(OTHER, "still there?");

        new AutoMessageReplyReceiver().onReceive(app, reply(OTHER, ""));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ImServerSide.sentMessages(OTHER).isEmpty());
        assertEquals(0, ImServerSide.readUpTo(OTHER));
    }

    @Test
    public void heardMessageMarksTheChatRead() {
        receive(HEARD, "call me later");

        new AutoMessageHeardReceiver().onReceive(app, new Intent("com.cisco.jabber.service.auto.ACTION_MESSAGE_HEARD")
                .putExtra("conversation_uri", HEARD));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ImServerSide.readUpTo(HEARD) > 0);
        assertTrue(ImServerSide.sentMessages(HEARD).isEmpty());
    }
}
