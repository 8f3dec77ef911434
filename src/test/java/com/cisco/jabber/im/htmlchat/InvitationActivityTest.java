/*
 * Checks that accepting a group chat invitation on InvitationActivity opens the invited group
 * chat. The fake contact server sends the invitation from Bob before the screen is built, and the
 * first row's OK button is clicked. The test then reads the started chat intent and the
 * conversation type the IM service now holds for the group uri.
 */
package com.cisco.jabber.im.htmlchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D11: a group chat invitation accepted from the invitations screen opens that group chat. */
@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {
    private static final String BOB = "bob@example.test";
    private static final String GROUP = "groupchat-launch@conference.example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
    }

    @Test
    public void acceptedInvitationOpensTheGroupChat() {
        ContactServerSide.groupChatInvite(GROUP, BOB, "Launch", false);
        ChatWorld.idle();
        InvitationActivity invitations = Robolectric.buildActivity(InvitationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationActivity.class)).setup().get();
        ChatWorld.idle();

        RecyclerView list = invitations.findViewById(R.id.chat_invitation_list);
        // The invitation from Bob is the only one, so it sits in the list's first child.
        View ok = list.getChildAt(0).findViewById(R.id.imp_chat_invite_ok);
        ok.performClick();
        ChatWorld.idle();

        Intent chat = StartChatActivityTest.nextStarted(ChatActivity.class);
        assertNotNull(chat);
        assertEquals(GROUP, chat.getStringExtra("TO_CHAT_URI"));
        // Accepting must also leave a conversation for the group uri whose type is GROUP_CHAT, not
        // only open the screen.
        assertEquals(IMConversationType.GROUP_CHAT, ChatWorld.im().getConversationByUri(GROUP).getConversationType());
    }
}
