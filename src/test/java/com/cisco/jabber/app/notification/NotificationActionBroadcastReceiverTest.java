/*
 * Delivers a chat message from BOB through ImServerSide, waits for its notification, then checks
 * that the content intent opens ChatActivity on BOB's chat and that the delete intent, handed to
 * NotificationActionBroadcastReceiver, removes the notification. Both waits poll with
 * SignedInUser.waitFor rather than asserting at once.
 */
package com.cisco.jabber.app.notification;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.setting.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M2: a chat notification opens its chat when tapped, and swiping it away clears it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionBroadcastReceiverTest {
    private static final String BOB = "bob@example.test";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first posted notification whose text ends with the test message, or null.
     * String.valueOf turns a missing text into the string "null", so the check never throws.
     */
    private Notification chatNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // the text is the sender's name, shortened, then the message
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(":lunch at noon?")) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void tapOpensTheChatAndSwipeClearsTheNotification() {
        SignedInUser.signIn();
        ImServerSide.receiveMessage(null, BOB, "lunch at noon?");
        waitFor(() -> chatNotification() != null);
        Notification notification = chatNotification();

        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BOB, open.getStringExtra("TO_CHAT_URI"));

        Intent swiped = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals(NotificationActionBroadcastReceiver.class.getName(), swiped.getComponent().getClassName());
        // onReceive is called directly instead of broadcasting the delete intent, so the receiver
        // runs on the test thread with exactly the saved intent.
        new NotificationActionBroadcastReceiver().onReceive(app, swiped);
        waitFor(() -> chatNotification() == null);
        assertNull(chatNotification());
    }
}
