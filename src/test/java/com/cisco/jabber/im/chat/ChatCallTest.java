package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D12: calling the chat's contact from the chat screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatCallTest {
    private static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
        // The directory entry supplies the number the call is placed to. The chat itself carries
        // only bob's URI.
        ContactServerSide.DirectoryEntry bob = new ContactServerSide.DirectoryEntry(BOB, "Bob");
        bob.phoneNumbers.put(PhoneNumberType.Business, "2002");
        ContactServerSide.addDirectoryEntry(bob);
    }

    @Test
    public void callMenuCallsTheContact() {
        ChatActivity chat = ChatMessageActionsTest.open(
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOB));

        shadowOf(chat).clickMenuItem(R.id.imp_chat_menu_call);
        // Drains pending work through CallsWorld before the telephony service's conversations are
        // read.
        CallsWorld.idle();

        TelephonyConversationVector calls = SFHelper.getTelephonyService().getLocalConversations();
        assertEquals(1, calls.size());
        assertEquals("2002", calls.get(0).getRemoteParticipants().get(0).getTranslatedNumber());
    }
}
