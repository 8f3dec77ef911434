/*
 * Drives the home screen under Robolectric against server state set up through ContactServerSide
 * and ImServerSide. Each test adds a room, opens the Rooms tab through the drawer's menu items and
 * taps a row. It then checks both the conversation that ChatWorld holds and the next chat screen
 * that was started. setUp calls ChatWorld.reset and signIn before every test, so rooms from one
 * test do not carry into the next.
 */
package app.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.PChatListFragment;
import app.tabs.TabItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E1: opening (joining) one of my rooms from the Rooms tab. */
@RunWith(RobolectricTestRunner.class)
public class PersistentChatManagerTest {
    /**
     * The room URI shared by all tests. Assertions look the conversation up by it and compare it
     * with the TO_CHAT_URI extra.
     */
    private static final String ROOM = "design@conference.example.test";

    /**
     * Set by openRoomsTab. The password test reads its fragment manager to find the prompt.
     */
    private HomeActivity2 home;

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
    }

    private RecyclerView openRoomsTab() {
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        return roomsTab(home);
    }

    /** The home screen with the drawer's Rooms entry chosen; returns the room list. */
    public static RecyclerView roomsTab(HomeActivity2 home) {
        // Picks the tab by its fragment class, not by position, so the order of the menu items
        // does not matter.
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == PChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        RecyclerView list = home.findViewById(R.id.list);
        // Measures and lays out the list at 1000x1000 so its rows get view holders that
        // findViewHolderForAdapterPosition can return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static Intent nextChatScreen() {
        Intent next;
        // Takes started activities off the queue until one targets ChatActivity, skipping any
        // others. Returns null when the queue runs out.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !ChatActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    private static void tapRow(RecyclerView list, int position) {
        // Idles afterwards so the work the click posts runs before the test asserts.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ChatWorld.idle();
    }

    @Test
    public void tappingMyRoomJoinsItAndOpensItsChat() {
        // The room is added and bookmarked with an empty fifth argument, the one the password test
        // sets. The list then shows exactly this one row.
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoomBookmark(ROOM);

        RecyclerView list = openRoomsTab();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Design", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.pchat_room_name)).getText().toString());
        tapRow(list, 0);

        // Joining is checked two ways: a conversation exists for the room URI, and a ChatActivity
        // was started for it.
        assertNotNull(ChatWorld.im().getConversationByUri(ROOM));
        Intent chat = nextChatScreen();
        assertNotNull(chat);
        assertEquals(ROOM, chat.getStringExtra("TO_CHAT_URI"));
    }

    @Test
    public void noRoomsShowsNoChatRooms() {
        // No room is added, so the list is empty. The empty view is found in the list's parent
        // layout.
        View empty = ((View) openRoomsTab().getParent()).findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No chat rooms", ((TextView) empty).getText().toString());
    }

    @Test
    public void passwordRoomJoinsOnlyWithRightPassword() {
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "s3cret", 0, new String[0]);
        ContactServerSide.addRoomBookmark(ROOM);
        tapRow(openRoomsTab(), 0);

        // Tapping the room now shows this password prompt instead of joining at once.
        DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("JoinPChatPasswordFragment");
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        View error = dialog.findViewById(R.id.error_container);
        // The error area stays hidden until a join attempt has failed.
        assertEquals(View.GONE, error.getVisibility());
        ((EditText) dialog.findViewById(R.id.password)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();

        // The same prompt stays, now telling the password was wrong.
        assertSame(prompt, home.getSupportFragmentManager().findFragmentByTag("JoinPChatPasswordFragment"));
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(home.getString(R.string.incorrect_password),
                ((TextView) dialog.findViewById(R.id.error_msg)).getText().toString());
        assertNull(ChatWorld.im().getConversationByUri(ROOM));
        assertNull(nextChatScreen());

        ((EditText) dialog.findViewById(R.id.password)).setText("s3cret");
        // The second attempt goes through the same dialog, and with the matching password the room
        // is joined and its chat opens.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();
        assertNotNull(ChatWorld.im().getConversationByUri(ROOM));
        assertNotNull(nextChatScreen());
    }
}
