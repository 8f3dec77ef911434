package app.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.service.im.GroupChatLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E1: opening (joining) a room the way the room list does. */
@RunWith(RobolectricTestRunner.class)
public class PersistentChatManagerTest {
    private static final String ROOM = "design@conference.example.test";

    private Activity host;

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private GroupChatLauncher launcher() {
        Bundle args = new Bundle();
        args.putString("TO_CHAT_URI", ROOM);
        args.putString("CHAT_TYPE", IMConversationType.PERSISTENT_GROUP_CHAT.toString());
        return new GroupChatLauncher(host, null, args);
    }

    private static Intent nextChatScreen() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !ChatActivity.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    @Test
    public void openingRoomJoinsItBookmarksItAndOpensChat() {
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);

        PersistentChatManager.getInstance().openChat(launcher(), ROOM, false);
        ChatWorld.idle();

        assertEquals(IMConversationType.PERSISTENT_GROUP_CHAT, ChatWorld.im().getConversationByUri(ROOM).getConversationType());
        assertNotNull(PersistentChatManager.getInstance().findBookmarkByUri(ROOM));
        Intent chat = nextChatScreen();
        assertNotNull(chat);
        assertEquals(ROOM, chat.getStringExtra("TO_CHAT_URI"));
    }

    @Test
    public void passwordRoomJoinsOnlyWithRightPassword() {
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "s3cret", 0, new String[0]);

        PersistentChatManager.getInstance().openChatWithUri(launcher(), ROOM, false, "wrong");
        ChatWorld.idle();
        assertNull(ChatWorld.im().getConversationByUri(ROOM));
        assertNull(nextChatScreen());

        PersistentChatManager.getInstance().openChatWithUri(launcher(), ROOM, false, "s3cret");
        ChatWorld.idle();
        assertNotNull(ChatWorld.im().getConversationByUri(ROOM));
        assertNotNull(nextChatScreen());
    }

    /** E3: leaving a room drops its bookmark; a full bookmark list keeps the room out of it. */
    @Test
    public void leavingRoomRemovesBookmarkAndFullListRefusesNewOne() {
        ContactServerSide.addRoom(ROOM, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoom("ops@conference.example.test", "Ops", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.setRoomLimits(1, true, false);
        PersistentChatManager.getInstance().openChat(launcher(), ROOM, false);
        ChatWorld.idle();

        PersistentChatManager.getInstance().openChat(launcher(), "ops@conference.example.test", false);
        ChatWorld.idle();
        assertNull(PersistentChatManager.getInstance().findBookmarkByUri("ops@conference.example.test"));

        PersistentChatManager.getInstance().removeBookmark(ROOM);
        ChatWorld.idle();
        assertNull(PersistentChatManager.getInstance().findBookmarkByUri(ROOM));
        assertEquals(0, PersistentChatManager.getInstance().getBookmarks().size());
    }
}
