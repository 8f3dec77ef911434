package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.utils.ChatUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** D8: typing "@" in a group chat opens the contact picker; the picked contact goes out as a mention. */
@RunWith(RobolectricTestRunner.class)
public class MentionTest {
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ChatWorld.addUser(CAROL, "Carol");
    }

    @Test
    public void atOpensPickerAndPickedContactIsSentAsMention() {
        FragmentActivity contacts = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChatUtils.startChatWithContacts(contacts, Arrays.asList(SFHelper.getContactService().FindOrCreateContactByUri(BOB),
                SFHelper.getContactService().FindOrCreateContactByUri(CAROL)), new Bundle());
        ChatWorld.idle();
        Intent groupChat = StartChatActivityTest.nextStarted(ChatActivity.class);
        String group = groupChat.getStringExtra("TO_CHAT_URI");
        ChatActivity chat = ChatMessageActionsTest.open(groupChat);

        EditText input = chat.findViewById(R.id.input_area);
        input.setText("thanks ");
        input.setSelection(7);
        input.getText().insert(7, "@");
        ChatWorld.idle();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AtSearchContactActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("uri", BOB));
        ChatWorld.idle();
        chat.findViewById(R.id.imp_chat_send_instant_msg_btn).performClick();
        ChatWorld.idle();

        assertEquals(Collections.singletonList("thanks @Bob"), ImServerSide.sentMessages(group));
    }
}
