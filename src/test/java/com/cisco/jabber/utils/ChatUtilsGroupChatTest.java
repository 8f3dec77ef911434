package com.cisco.jabber.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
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

/** D3: starting a group chat with several contacts. */
@RunWith(RobolectricTestRunner.class)
public class ChatUtilsGroupChatTest {
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";

    private FragmentActivity host;
    private List<Contact> people;

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ChatWorld.addUser(CAROL, "Carol");
        people = Arrays.asList(SFHelper.getContactService().FindOrCreateContactByUri(BOB),
                SFHelper.getContactService().FindOrCreateContactByUri(CAROL));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static Intent nextChatScreen() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !ChatActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    @Test
    public void severalContactsStartGroupChatAndInviteThem() {
        ChatUtils.startChatWithContacts(host, people, new Bundle());
        ChatWorld.idle();

        Intent chat = nextChatScreen();
        assertNotNull(chat);
        String uri = chat.getStringExtra("TO_CHAT_URI");
        assertEquals(IMConversationType.GROUP_CHAT, ChatWorld.im().getConversationByUri(uri).getConversationType());
        assertEquals(Arrays.asList(BOB, CAROL), ImServerSide.invitations(uri));
    }

    @Test
    public void participantLimitShowsErrorAndStartsNothing() {
        ImServerSide.setMaxGroupChatParticipants(1);

        ChatUtils.startChatWithContacts(host, people, new Bundle());
        ChatWorld.idle();

        assertEquals(null, nextChatScreen());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String expected = RuntimeEnvironment.getApplication().getString(R.string.cannot_start_group_chat_content, 1L, 2);
        assertEquals(expected, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
