/*
 * Checks the room catalogue screen, PChatAllRoomsActivity, for a catalogue that loads and for one
 * that does not. Each test sets the fake contact server's room limits and rooms before the screen
 * is built, and only then does the screen read them. The first test also follows the search menu
 * into PChatSearchActivity and types a query that no room matches.
 */
package com.cisco.jabber.im.pchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.cisco.jabber.im.startchat.StartChatActivityTest.open;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import app.chatroom.PersistentChatManager;

import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.system.widgets.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** E2: browsing and searching all rooms from the room catalogue. */
@RunWith(RobolectricTestRunner.class)
public class PChatAllRoomsActivityTest {

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
        // The manager outlives a test in this JVM; start from the (empty) catalogue the service now holds.
        PersistentChatManager.getInstance().loadRooms();
    }

    @Test
    public void catalogueRoomsAreListed() {
        // The two tests differ only in this call's second argument: with true the rooms load, with
        // false the next test gets the load failure dialog.
        ContactServerSide.setRoomLimits(0, true, false);
        ContactServerSide.addRoom("design@conference.example.test", "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoom("ops@conference.example.test", "Ops", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);

        PChatAllRoomsActivity activity = Robolectric.buildActivity(PChatAllRoomsActivity.class).setup().get();
        ChatWorld.idle();

        RecyclerView list = activity.findViewById(R.id.filter_list_view);
        // The shared manager must hold both catalogue rooms once the screen has loaded them.
        assertEquals(2, PersistentChatManager.getInstance().getRooms().size());
        // The list is indexed: one letter header (D, O) above each room here.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());

        // A search that finds no room says so.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        // The menu click starts the search screen, and open builds that started activity so its
        // views can be used.
        PChatSearchActivity search = open(PChatSearchActivity.class);
        ((SearchView) search.getSupportFragmentManager().findFragmentById(R.id.search_view_in_action_bar)).getEditText().setText("zzz");
        TextView noResults = search.findViewById(R.id.no_search_results);
        // The test waits for the no-results view to become visible before reading its text.
        ChatWorld.waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("No results", noResults.getText().toString());
    }

    @Test
    public void unavailableCatalogueShowsLoadFailedDialog() {
        ContactServerSide.setRoomLimits(0, false, false);

        PChatAllRoomsActivity activity = Robolectric.buildActivity(PChatAllRoomsActivity.class).setup().get();
        ChatWorld.idle();

        // With no catalogue, the empty view shows and the latest dialog carries
        // pchat_load_failed_msg as its message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pchat_load_failed_msg), message.getText().toString());
    }
}
