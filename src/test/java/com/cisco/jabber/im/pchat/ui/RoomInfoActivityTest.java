/*
 * Checks managing a persistent room from RoomInfoActivity: an owner adding a person and deleting
 * the room, and a non-owner leaving it. joinAndOpenInfo bookmarks ROOM and opens it from the Rooms
 * tab of a home screen kept in the home field. It then builds the info screen, so each test must
 * add the room to the fake contact server before calling it. findText, hasText and clickText
 * search a view tree for a shown text view, laying it out first where needed, and click its
 * nearest clickable ancestor.
 */
package com.cisco.jabber.im.pchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cisco.jabber.im.chat.ChatWorld.row;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.PChatListFragment;
import app.chatroom.PersistentChatManager;
import app.tabs.TabItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** E3: managing a room from its info screen. */
@RunWith(RobolectricTestRunner.class)
public class RoomInfoActivityTest {
    private static final String ROOM = "design@conference.example.test";

    /**
     * Set by joinAndOpenInfo and read after leaving a room to check the Rooms tab list; null until
     * that helper runs.
     */
    private HomeActivity2 home;

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
    }

    /** The user opens the bookmarked room from the Rooms tab, then its info screen. */
    private RoomInfoActivity joinAndOpenInfo() {
        ContactServerSide.addRoomBookmark(ROOM);
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == PChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        // The bookmarked room is row 0 of the Rooms tab and is opened there, as a user would,
        // before its info screen is built.
        row(home.findViewById(R.id.list), 0).performClick();
        ChatWorld.idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomInfoActivity.class);
        // The info screen finds its room through the KEY_PCHAT_CONVERSATION_ID extra.
        intent.putExtra("KEY_PCHAT_CONVERSATION_ID", ROOM);
        RoomInfoActivity info = Robolectric.buildActivity(RoomInfoActivity.class, intent).setup().get();
        ChatWorld.idle();
        return info;
    }

    @Test
    public void ownerAddsPersonThenDeletesRoom() {
        ChatWorld.addUser("bob@example.test", "Bob Builder");
        // ChatWorld.ME in the owner list makes the user the owner, so the header later offers
        // delete rather than leave.
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.MembersOnlyRoom, "", 0, new String[] {ChatWorld.ME});
        RoomInfoActivity info = joinAndOpenInfo();
        RecyclerView members = info.findViewById(R.id.pchat_room_participant_list);

        View add = null;
        // Walks the participant rows from the top until one holds a visible add_participants
        // button. The loop has no other stop, so some row must carry that button.
        for (int i = 0; add == null; i++) {
            View button = row(members, i).findViewById(R.id.add_participants);
            add = button != null && button.getVisibility() == View.VISIBLE ? button : null;
        }
        add.performClick();
        AddParticipantsActivity picker = StartChatActivityTest.open(AddParticipantsActivity.class);
        ((EditText) picker.findViewById(R.id.chip_edit_text)).setText("Bob");
        // The picker searches once typing pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The test waits until a shown view reads "Bob Builder", then clicks it.
        ChatWorld.waitFor(() -> hasText(picker.getWindow().getDecorView(), "Bob Builder"));
        clickText(picker.getWindow().getDecorView(), "Bob Builder");
        // Confirming must close the picker, and the new member must then appear on the info
        // screen's list.
        StartChatActivityTest.done(picker);
        assertTrue(picker.isFinishing());
        assertTrue(hasText(members, "Bob Builder"));
        View header = row(members, 0);
        // For an owner, the header's remove action reads delete_room_text; the positive button of
        // the confirm dialog then carries out the deletion.
        assertEquals(info.getString(R.string.delete_room_text),
                ((TextView) header.findViewById(R.id.remove_pchat_room_text)).getText().toString());
        header.findViewById(R.id.remove_pchat_room_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();
        assertTrue(info.isFinishing());
        // Deleting finishes the info screen and removes the room's bookmark from
        // PersistentChatManager.
        assertNull(PersistentChatManager.getInstance().findBookmarkByUri(ROOM));
    }

    private static View findText(View view, String text) {
        // Matches only a TextView whose whole text equals text and which is shown, so hidden or
        // partial matches are skipped. Children are searched depth first, in order, and the first
        // match wins; returns null when there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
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

    private static boolean hasText(View view, String text) {
        // Measure and layout run first so lists place their rows as children before the search;
        // 1000 by 2000 is the size the test lays out at.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 2000);
        return findText(view, text) != null;
    }

    private static void clickText(View root, String text) {
        View view = findText(root, text);
        // Climbs from the text view to its first clickable ancestor. If nothing matches or no
        // ancestor is clickable, view ends up null and performClick throws, failing the test.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ChatWorld.idle();
    }

    @Test
    public void leavingRoomTakesItOffMyRooms() {
        // An empty owner list leaves the user a plain member, so the header offers leave instead
        // of delete.
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        RoomInfoActivity info = joinAndOpenInfo();
        RecyclerView rooms = home.findViewById(R.id.list);
        View header = row(info.findViewById(R.id.pchat_room_participant_list), 0);
        assertEquals(info.getString(R.string.leave_room_text),
                ((TextView) header.findViewById(R.id.remove_pchat_room_text)).getText().toString());
        header.findViewById(R.id.remove_pchat_room_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();

        assertTrue(info.isFinishing());
        assertNull(PersistentChatManager.getInstance().findBookmarkByUri(ROOM));
        // After leaving, the Rooms tab list on the home screen kept from joinAndOpenInfo must be
        // empty as well.
        assertEquals(0, rooms.getAdapter().getItemCount());
    }
}
