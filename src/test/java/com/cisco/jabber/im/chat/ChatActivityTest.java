/*
 * Opens ChatActivity with a TO_CHAT_URI extra against the IM and contact server doubles. It checks
 * whether a one-to-one conversation with bob is created and shown. setUp resets ChatWorld before
 * signing in, then adds bob to the directory. open builds the activity through resume and drains
 * the main looper, so the conversation request and the fragment transaction are done before the
 * assertions.
 */
package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.htmlchat.HtmlMessagesFragment;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** D1: starting a one-to-one chat from the chat screen's intent. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
    }

    private static InstantMessageManager im() {
        return ChatWorld.im();
    }

    private static ChatActivity open(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", uri);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startChatCreatesConversationAndShowsIt() {
        ChatActivity activity = open(BOB);

        // The conversation must exist in the IM manager, not only on screen.
        assertNotNull(im().getConversationByUri(BOB));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The chat is shown as an HtmlMessagesFragment in content_frame, and the fragment gets the
        // same URI as its argument.
        assertTrue(shown instanceof HtmlMessagesFragment);
        assertEquals(BOB, shown.getArguments().getString("TO_CHAT_URI"));
        TextView name = activity.findViewById(R.id.selected_chatsession_chat_contact_name);
        assertEquals("Bob", name.getText().toString());
        // The name view must be laid out at least as wide as the paint's measured width of "Bob",
        // so the name fits without being cut.
        assertTrue(name.getWidth() >= name.getPaint().measureText("Bob"));
    }

    @Test
    public void serverFailureStartsNoChat() {
        // With the IM server unreachable, opening the chat leaves neither a conversation nor a
        // fragment.
        ImServerSide.setReachable(false);
        ChatActivity activity = open(BOB);

        assertNull(im().getConversationByUri(BOB));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void notificationForAMissingSpaceClosesTheOpenChatInTeamsMode() {
        // Teams messaging mode is switched on before the activity is built.
        SystemServerSide.setSparkMessagingMode(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOB);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatWorld.idle();

        // newIntent delivers a notification for a conference URI the server does not know to the
        // chat that is already open. The activity responds by finishing.
        chat.newIntent(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("TO_CHAT_URI", "gone@conference.example.test").putExtra("KEY_FROM_NOTIFICATION", true));
        ChatWorld.idle();

        assertTrue(chat.get().isFinishing());
    }
}
