/*
 * Checks mentions in chat input and display for three chat kinds: an ad hoc group chat, a
 * persistent room, and a room reached through TeamsChatListFragment. Tests type "@" with
 * typeAtSign, which brings up a picker screen or popup, and feed back a picked contact. They then
 * check one of three things: the sent text, the spans on a received message, or the draft restored
 * by leaveAndReopen after the chat screen is destroyed. openRoom sets up a bookmarked room owned
 * by the user and opens it from the rooms tab. It returns the chat intent so the same chat can be
 * reopened.
 */
package com.cisco.jabber.im.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.ContactColorSpan;
import app.chatroom.PersistentChatManagerTest;
import app.tabs.TabItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.im.pchat.ui.MentionListActivity;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.im.teams.TeamsChatListFragment;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.mention.MentionSpan;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        // Starting a chat with two contacts from a plain FragmentActivity yields a group chat. Its
        // uri is read from the started intent because sent messages are kept under it.
        ChatUtils.startChatWithContacts(contacts, Arrays.asList(SFHelper.getContactService().FindOrCreateContactByUri(BOB),
                SFHelper.getContactService().FindOrCreateContactByUri(CAROL)), new Bundle());
        ChatWorld.idle();
        Intent groupChat = StartChatActivityTest.nextStarted(ChatActivity.class);
        String group = groupChat.getStringExtra("TO_CHAT_URI");
        ChatActivity chat = ChatMessageActionsTest.open(groupChat);

        // "thanks " is 7 characters long, so the "@" goes at its end, giving "thanks @".
        typeAtSign(chat.findViewById(R.id.input_area), "thanks ", 7);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(AtSearchContactActivity.class.getName(), picker.getComponent().getClassName());
        // The picker hands back the contact's address in the "uri" extra. The sent text expected
        // below has the contact's display name after the "@".
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("uri", BOB));
        ChatWorld.idle();
        chat.findViewById(R.id.imp_chat_send_instant_msg_btn).performClick();
        ChatWorld.idle();

        assertEquals(Collections.singletonList("thanks @Bob"), ImServerSide.sentMessages(group));
    }

    @Test
    public void receivedMentionInARoomShowsAsMention() {
        String room = "design@conference.example.test";
        ChatActivity chat = ChatMessageActionsTest.open(openRoom(room, ChatRoomAccessType.OpenRoom));

        // The message comes in three forms: a plain body, an HTML body whose span marks the
        // mention of ChatWorld.ME, and the mention text itself. The row must carry exactly one
        // ContactColorSpan, over "@Alice".
        ImServerSide.receiveFormattedMention(room, BOB, "@Alice the plan is ready",
                "<span cisco_contact_mention=\"" + ChatWorld.ME + "\">@Alice</span> the plan is ready", "@Alice");
        ChatWorld.idle();

        TextView row = (TextView) ChatMessageActionsTest.findText(chat.findViewById(R.id.chat_message_list), "@Alice the plan is ready");
        Spanned text = (Spanned) row.getText();
        ContactColorSpan[] mentions = text.getSpans(0, text.length(), ContactColorSpan.class);
        assertEquals(1, mentions.length);
        // Trimmed so that whitespace the span may cover does not count; only its visible text is
        // compared.
        assertEquals("@Alice", text.subSequence(text.getSpanStart(mentions[0]), text.getSpanEnd(mentions[0])).toString().trim());
    }

    /** Types the text, then "@" at the given place, as the user does to mention someone. */
    private static void typeAtSign(EditText input, String text, int at) {
        // The whole text is set first and the "@" inserted afterwards, so the "@" arrives as a
        // one-character insertion at the cursor rather than as part of a replaced text. Example:
        // "hi \nsee you" with at 3 becomes "hi @\nsee you".
        input.setText(text);
        input.setSelection(at);
        input.getText().insert(at, "@");
        ChatWorld.idle();
    }

    /** Leaves the chat, which saves the draft, and opens it again: the restored input. */
    private static Spanned leaveAndReopen(ActivityController<ChatActivity> chat, Intent intent) {
        // The full pause, stop, destroy sequence takes the screen all the way down. The same
        // intent then builds a fresh ChatActivity, whose input holds the restored text and spans.
        chat.pause().stop().destroy();
        ChatWorld.idle();
        return ChatMessageActionsTest.open(intent).<EditText>findViewById(R.id.input_area).getText();
    }

    /** The user taps a bookmarked room of the given kind (the user owns it) on the rooms tab; the chat screen's intent. */
    private static Intent openRoom(String room, ChatRoomAccessType accessType) {
        // ChatWorld.ME in the owner list makes the signed-in user the owner, and the bookmark puts
        // the room on the rooms tab. Position 0 is taken to be this room, which holds while it is
        // the only bookmark.
        ImServerSide.setServiceCapabilities(true, false);
        ContactServerSide.addRoom(room, "Design", "", accessType, "", 0, new String[] {ChatWorld.ME});
        ContactServerSide.addRoomBookmark(room);
        RecyclerView rooms = PersistentChatManagerTest.roomsTab(Robolectric.buildActivity(HomeActivity2.class).setup().get());
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatWorld.idle();
        return StartChatActivityTest.nextStarted(ChatActivity.class);
    }

    @Test
    public void roomDraftKeepsAMentionedNameWithAmpersandAndBrackets() {
        String room = "design@conference.example.test";
        String rnd = "rnd@example.test";
        // The display name mixes "&" with angle brackets, characters with special meaning in HTML
        // and XML, to check that the draft keeps them as literal text.
        ChatWorld.addUser(rnd, "R&D <QA>");
        Intent roomChat = openRoom(room, ChatRoomAccessType.MembersOnlyRoom);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, roomChat).setup();
        ChatWorld.idle();

        typeAtSign(chat.get().findViewById(R.id.input_area), "thanks ", 7);
        Intent picker = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        // For a members-only room, the "@" opens MentionListActivity instead of the
        // AtSearchContactActivity of the group chat test. Its result names the contact in
        // KEY_MENTION_CONVERSATION_ID.
        assertEquals(MentionListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(chat.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("KEY_MENTION_CONVERSATION_ID", rnd));
        ChatWorld.idle();

        // The restored draft must keep the "@", the name exactly as shown with no escaping, and
        // one trailing space.
        assertEquals("thanks @R&D <QA> ", leaveAndReopen(chat, roomChat).toString());
    }

    @Test
    public void teamsDraftKeepsAMentionBeforeALineBreakToTheName() {
        // With this mode on, the room is reached from the TeamsChatListFragment tab instead of the
        // rooms tab. Bob, also passed to addRoom, is the person picked from the mention list
        // below.
        SystemServerSide.setSparkMessagingMode(true);
        String room = "design@conference.example.test";
        ImServerSide.setServiceCapabilities(true, false);
        ContactServerSide.addRoom(room, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[] {ChatWorld.ME}, BOB);
        ContactServerSide.addRoomBookmark(room);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        // Selects every tab item whose fragment is TeamsChatListFragment; the home list then shows
        // the room at row 0.
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == TeamsChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        ChatWorld.row(home.findViewById(R.id.list), 0).performClick();
        ChatWorld.idle();
        Intent space = StartChatActivityTest.nextStarted(ChatActivity.class);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, space).setup();
        ChatWorld.idle();

        // Two lines typed, then "@" at the end of the first one and Bob picked from the Teams mention list.
        EditText input = chat.get().findViewById(R.id.input_area);
        // "hi " is 3 characters, so the "@" lands just before the line break: "hi @\nsee you".
        typeAtSign(input, "hi \nsee you", 3);
        // This chat kind offers its mention choices in a popup window instead of a separate
        // screen. Row 1 of its list is the one expected to be Bob.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView people = popup.getContentView().findViewById(R.id.mention_list);
        ChatWorld.row(people, 1).performClick();
        ChatWorld.idle();
        // Picking replaces the "@" with the bare name, with no "@" and no added space, and the
        // line break stays right after it.
        assertEquals("hi Bob\nsee you", input.getText().toString());

        Spanned draft = leaveAndReopen(chat, space);
        assertEquals("hi Bob\nsee you", draft.toString());
        // After reopening, exactly one MentionSpan must cover "Bob" alone, neither reaching across
        // the line break nor losing its end.
        MentionSpan[] mentions = draft.getSpans(0, draft.length(), MentionSpan.class);
        assertEquals(1, mentions.length);
        assertEquals("Bob", draft.subSequence(draft.getSpanStart(mentions[0]), draft.getSpanEnd(mentions[0])).toString());
    }
}
