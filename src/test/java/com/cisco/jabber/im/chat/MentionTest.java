package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.ContactColorSpan;
import app.chatroom.PersistentChatManagerTest;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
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

/** D8: typing "@" in a group chat opens the contact picker; the picked contact goes out as a mention; a mention of me shows as one. */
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

    @Test
    public void receivedMentionInARoomShowsAsMention() {
        String room = "design@conference.example.test";
        ImServerSide.setServiceCapabilities(true, false);
        ContactServerSide.addRoom(room, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoomBookmark(room);
        RecyclerView rooms = PersistentChatManagerTest.roomsTab(Robolectric.buildActivity(HomeActivity2.class).setup().get());
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatWorld.idle();
        ChatActivity chat = ChatMessageActionsTest.open(StartChatActivityTest.nextStarted(ChatActivity.class));

        ImServerSide.receiveFormattedMention(room, BOB, "@Alice the plan is ready",
                "<span cisco_contact_mention=\"" + ChatWorld.ME + "\">@Alice</span> the plan is ready", "@Alice");
        ChatWorld.idle();

        TextView row = (TextView) ChatMessageActionsTest.findText(chat.findViewById(R.id.chat_message_list), "@Alice the plan is ready");
        Spanned text = (Spanned) row.getText();
        ContactColorSpan[] mentions = text.getSpans(0, text.length(), ContactColorSpan.class);
        assertEquals(1, mentions.length);
        assertEquals("@Alice", text.subSequence(text.getSpanStart(mentions[0]), text.getSpanEnd(mentions[0])).toString().trim());
    }
}
