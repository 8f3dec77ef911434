package com.cisco.jabber.im.pchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;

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

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void leavingRoomTakesItOffMyRooms() {
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoomBookmark(ROOM);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == PChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        RecyclerView rooms = home.findViewById(R.id.list);
        row(rooms, 0).performClick();
        ChatWorld.idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomInfoActivity.class);
        intent.putExtra("KEY_PCHAT_CONVERSATION_ID", ROOM);
        RoomInfoActivity info = Robolectric.buildActivity(RoomInfoActivity.class, intent).setup().get();
        ChatWorld.idle();
        View header = row(info.findViewById(R.id.pchat_room_participant_list), 0);
        assertEquals(info.getString(R.string.leave_room_text),
                ((TextView) header.findViewById(R.id.remove_pchat_room_text)).getText().toString());
        header.findViewById(R.id.remove_pchat_room_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();

        assertTrue(info.isFinishing());
        assertNull(PersistentChatManager.getInstance().findBookmarkByUri(ROOM));
        assertEquals(0, rooms.getAdapter().getItemCount());
    }
}
