/*
 * Covers sending from the chat screen's input box and reading received messages. Each test resets,
 * signs in through ChatWorld and opens ChatActivity with bob's URI, then inspects the message list
 * or the IM server double. type fills the input, clicks send and drains the looper, so what
 * ImServerSide recorded can be read straight away.
 */
package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.utils.ChatDateFormatter;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D2 (sending a message from the chat screen) and D10 (reading a conversation, unread counts). */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    private static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
    }

    private static ChatActivity open(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", uri);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void type(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input_area)).setText(text);
        activity.findViewById(R.id.imp_chat_send_instant_msg_btn).performClick();
        ChatWorld.idle();
    }

    @Test
    public void sendButtonSendsTypedTextAndClearsInput() {
        ChatActivity activity = open(BOB);

        // Text containing & and angle brackets must reach the server exactly as typed. The input
        // is then cleared.
        type(activity, "Tea & <cake>");

        assertEquals(Collections.singletonList("Tea & <cake>"), ImServerSide.sentMessages(BOB));
        assertEquals("", ((EditText) activity.findViewById(R.id.input_area)).getText().toString());
    }

    @Test
    public void blankInputSendsNothing() {
        ChatActivity activity = open(BOB);

        // Input made only of spaces sends nothing to the server.
        type(activity, "   ");

        assertTrue(ImServerSide.sentMessages(BOB).isEmpty());
    }

    @Test
    public void openingChatShowsReceivedMessagesAndMarksThemRead() {
        // Two messages received before the chat opens raise the unread count to 2. Opening the
        // chat lists both, sets the count to 0 and moves the server-side read marker above 0.
        ImServerSide.receiveMessage(null, BOB, "first");
        ImServerSide.receiveMessage(null, BOB, "second");
        ChatWorld.idle();
        IMConversation conversation = ChatWorld.im().getOrCreateActiveConversation(BOB);
        assertEquals(2, conversation.getUnreadCount());

        ChatActivity activity = open(BOB);

        RecyclerView list = activity.findViewById(R.id.chat_message_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0, conversation.getUnreadCount());
        assertTrue(ImServerSide.readUpTo(BOB) > 0);
    }

    @Test
    public void receivedMessageShowsTodaysTime() {
        // The message's own time falls between before and after. Its formatted text should
        // therefore equal the formatting of one of the two bounds, even when a minute boundary
        // lies between them.
        long before = System.currentTimeMillis();
        ImServerSide.receiveMessage(null, BOB, "hello");
        long after = System.currentTimeMillis();

        ChatActivity activity = open(BOB);

        RecyclerView list = activity.findViewById(R.id.chat_message_list);
        // Measures the list and lays it out on a 1080 by 1920 area so that its first view holder
        // exists.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView time = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_time);
        String shown = time.getText().toString();
        assertTrue(shown, shown.equals(ChatDateFormatter.formatDateAndTime(activity, before))
                || shown.equals(ChatDateFormatter.formatDateAndTime(activity, after)));
    }

    @Test
    public void receivedListWithAnOddStartIsNumberedFromOneInTeamsMode() {
        SystemServerSide.setSparkMessagingMode(true);
        // An ordered list whose start attribute is not a number is shown numbered from 1, with
        // each item on its own tab-indented line.
        ImServerSide.receiveFormattedMessage(null, BOB, "one two", "<ol start=\"x\"><li>one</li><li>two</li></ol>");

        ChatActivity activity = open(BOB);

        RecyclerView list = activity.findViewById(R.id.chat_message_list);
        // Lays the list out through row, so the first row's views exist before findText searches
        // them.
        ChatWorld.row(list, 0);
        assertNotNull(ChatMessageActionsTest.findText(list, "\t1. one\n\t2. two"));
    }
}
