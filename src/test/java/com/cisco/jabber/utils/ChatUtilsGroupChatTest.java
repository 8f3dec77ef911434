/*
 * Checks starting a group chat from a contact selection. Two contacts handed to
 * ChatUtils.startChatWithContacts open the start-chat screen, whose Done either starts a group
 * chat or, when over the participant limit, shows an error. open, done and nextStarted come from
 * the start-chat test and build the screen, press Done and read started intents. setUp leaves the
 * start screen open for both tests.
 */
package com.cisco.jabber.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.startchat.StartChatActivity;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.cisco.jabber.im.startchat.StartChatActivityTest.done;
import static com.cisco.jabber.im.startchat.StartChatActivityTest.nextStarted;
import static com.cisco.jabber.im.startchat.StartChatActivityTest.open;

/** D3: several contacts chosen in the contact list open the start screen; Done starts the group chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilsGroupChatTest {
    /**
     * Contact URIs added to the chat fake in setUp, and expected back as invitees in this order.
     */
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";

    private StartChatActivity start;

    @Before
    public void setUp() {
        // Resetting first clears chat state left by an earlier test, before signing in and adding
        // the two users.
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ChatWorld.addUser(CAROL, "Carol");
        List<Contact> people = Arrays.asList(SFHelper.getContactService().FindOrCreateContactByUri(BOB),
                SFHelper.getContactService().FindOrCreateContactByUri(CAROL));
        // startChatWithContacts is called from a bare FragmentActivity, with both contacts in list
        // order.
        FragmentActivity contacts = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatUtils.startChatWithContacts(contacts, people);
        // The start screen is built from what that call started.
        start = open(StartChatActivity.class);
    }

    @Test
    public void doneStartsGroupChatWithTopicAndInvitesThem() {
        ((EditText) start.findViewById(R.id.group_chat_topic)).setText("Planning");
        done(start);

        Intent chat = nextStarted(ChatActivity.class);
        assertNotNull(chat);
        String uri = chat.getStringExtra("TO_CHAT_URI");
        // The URI in the chat intent names a group chat whose title is the typed topic.
        assertEquals(IMConversationType.GROUP_CHAT, ChatWorld.im().getConversationByUri(uri).getConversationType());
        assertEquals("Planning", ChatWorld.im().getConversationByUri(uri).getTitle());
        // Both contacts are invited, in the order they were chosen.
        assertEquals(Arrays.asList(BOB, CAROL), ImServerSide.invitations(uri));
        // A join by Bob is delivered and the looper drained; nothing is asserted after it, so only
        // an error in that handling would fail the test.
        ImServerSide.participantJoins(uri, BOB);
        ChatWorld.idle();
    }

    @Test
    public void participantLimitShowsErrorAndStartsNothing() {
        // A limit of 1 against two chosen contacts makes Done refuse.
        ImServerSide.setMaxGroupChatParticipants(1);

        done(start);

        // No chat screen starts, and the dialog's message gives the limit, 1, and the number
        // chosen, 2.
        assertEquals(null, nextStarted(ChatActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("A group chat can have at most 1 participants; you chose 2.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
