/*
 * Tests the long-press menu on a chat message (forward, copy and quote) and the notice shown when
 * a send fails. setUp resets and signs in through ChatWorld with the server's copy setting on, and
 * adds bob and carol to the directory. Other chat tests reuse the static helpers open, findText
 * and chooseFromMenu. chooseFromMenu finds the row showing a text, long-presses it, and clicks the
 * item in the latest dialog whose label matches a string resource.
 */
package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.autosend.ChooseContactActivity;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.QuoteInfo;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** D9: acting on a message from its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageActionsTest {
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        // The server lets messages be copied.
        SystemServerSide.setServerConfig("IM_CutAndPaste_Enabled", "true");
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ChatWorld.addUser(CAROL, "Carol");
    }

    /**
     * Also used by ChatCallTest. Builds the activity through resume, then drains the main looper
     * through ChatWorld.
     */
    static ChatActivity open(Intent intent) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatWorld.idle();
        return activity;
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the string exactly. It
     * returns the view itself if it matches, otherwise the first match among its children in child
     * order, or null when nothing matches. contentEquals compares characters across CharSequence
     * types, so styled text still matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void chooseFromMenu(ChatActivity chat, String messageText, int item) {
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        View row = findText(list, messageText);
        assertNotNull("no row " + messageText, row);
        // The long-press opens the message menu as a dialog. Its item is found by its visible
        // label in the dialog window's decor view.
        row.performLongClick();
        ChatWorld.idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        View action = findText(menu.getWindow().getDecorView(), chat.getString(item));
        assertNotNull("no menu item", action);
        action.performClick();
        ChatWorld.idle();
    }

    /** Bob's message arrives and the user opens the chat with him. */
    private static ChatActivity chatWithMessageFromBob() {
        ImServerSide.receiveMessage(null, BOB, "meeting moved to 4");
        // The message is received and the looper drained before the chat opens, so the list
        // already holds the row.
        ChatWorld.idle();
        return open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOB));
    }

    @Test
    public void forwardSendsTheMessageToTheChosenContact() {
        ChatActivity chat = chatWithMessageFromBob();

        chooseFromMenu(chat, "meeting moved to 4", R.string.forward);
        // Forward starts ChooseContactActivity for a result. Feeding back RESULT_OK with carol's
        // URI makes the chat start a ChatActivity for her. Opening that intent then sends the
        // forwarded text to carol.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ChooseContactActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("CONTACT_URI", CAROL));
        ChatWorld.idle();
        open(StartChatActivityTest.nextStarted(ChatActivity.class));

        assertEquals(Collections.singletonList("meeting moved to 4"), ImServerSide.sentMessages(CAROL));
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndSaysSo() {
        ChatActivity chat = chatWithMessageFromBob();

        chooseFromMenu(chat, "meeting moved to 4", R.string.copy_text);

        ClipboardManager clipboard = chat.getSystemService(ClipboardManager.class);
        // The copied text is the first item of the primary clip, and a toast confirms the copy.
        assertEquals("meeting moved to 4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quotedReplyReachesTheFarEndWithItsQuote() {
        ChatActivity chat = chatWithMessageFromBob();

        // Quote shows the message in quote_layout. Sending then records the reply text and a
        // QuoteInfo naming Bob and the quoted text, and hides quote_layout.
        chooseFromMenu(chat, "meeting moved to 4", R.string.quote);
        assertNotNull(findText(chat.findViewById(R.id.quote_layout), "meeting moved to 4"));
        ((android.widget.EditText) chat.findViewById(R.id.input_area)).setText("fine by me");
        chat.findViewById(R.id.imp_chat_send_instant_msg_btn).performClick();
        ChatWorld.idle();

        assertEquals(Collections.singletonList("fine by me"), ImServerSide.sentMessages(BOB));
        QuoteInfo quote = ImServerSide.sentQuotes(BOB).get(0);
        assertEquals("Bob", quote.getSenderDisplayName());
        assertEquals("meeting moved to 4", quote.getStagedMessage());
        assertEquals(View.GONE, chat.findViewById(R.id.quote_layout).getVisibility());
    }

    @Test
    public void failedSendShowsWhoTheMessageWasFor() {
        ChatActivity chat = open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("TO_CHAT_URI", BOB));
        // The server becomes unreachable only after the chat has opened, so the chat opens
        // normally and only the send fails.
        ImServerSide.setReachable(false);

        ((android.widget.EditText) chat.findViewById(R.id.input_area)).setText("are you there?");
        chat.findViewById(R.id.imp_chat_send_instant_msg_btn).performClick();
        ChatWorld.idle();

        String notice = null;
        // Scans every message in bob's conversation for the failure notice; the last one with the
        // prefix is kept. It must name Bob by display name and also appear in the message list.
        for (com.cisco.jabber.service.im.data.IChatMsg message : ChatWorld.im().findActiveConversation(BOB).getMessages()) {
            if (message.getDisplayText(chat).startsWith("The message to")) {
                notice = message.getDisplayText(chat);
            }
        }
        assertNotNull(notice);
        assertTrue(notice, notice.startsWith("The message to Bob could not be sent. "));
        assertNotNull(findText(chat.findViewById(R.id.chat_message_list), notice));
    }
}
