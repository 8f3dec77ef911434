/*
 * Checks the Teams-mode chat list on the home screen. Two bookmarked rooms are listed while the
 * server still reports syncing. Picking the favourites filter from its popup then leaves only the
 * room marked favourite. Messaging mode is switched on before sign-in. The rooms, bookmarks and
 * favourite are put on the server before the home screen is built and the tab selected.
 */
package com.cisco.jabber.im.teams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.cisco.jabber.im.chat.ChatWorld.row;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tabs.TabItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** F1: the Teams-mode chat list, narrowed by a filter, while the server is still syncing. */
@RunWith(RobolectricTestRunner.class)
public class TeamsChatListFragmentTest {

    @Before
    public void setUp() {
        ChatWorld.reset();
        SystemServerSide.setSparkMessagingMode(true);
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
    }

    /**
     * Reads a row's space_title text. Rows are the list item views got through ChatWorld.row.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.space_title)).getText().toString();
    }

    @Test
    public void favouritesFilterKeepsOnlyFavouriteSpaces() {
        // Two open rooms with no members are added. Both are bookmarked so both appear, and only
        // Ops is made a favourite.
        ContactServerSide.addRoom("design@conference.example.test", "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoom("ops@conference.example.test", "Ops", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoomBookmark("design@conference.example.test");
        ContactServerSide.addRoomBookmark("ops@conference.example.test");
        ContactServerSide.favoriteRoom("ops@conference.example.test");
        // Syncing is left on, which is what the catching-up banner check below relies on.
        ImServerSide.setSyncing(true);
        ChatWorld.idle();

        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        // The Teams chat list tab is found among the built menu items by its fragment class. If no
        // item has that class, nothing is selected and the view lookups below fail.
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == TeamsChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        // While the server is still syncing, the list says it is catching up.
        TextView catchingUp = home.findViewById(R.id.teams_catching_up);
        assertEquals(View.VISIBLE, catchingUp.getVisibility());
        assertEquals("Catching up…", catchingUp.getText().toString());
        RecyclerView spaces = home.findViewById(R.id.list);
        assertEquals(2, spaces.getAdapter().getItemCount());

        home.findViewById(R.id.filter_container_layout).performClick();
        // The filter opens as a popup window, taken from the application's shadow as the latest
        // one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView filters = popup.getContentView().findViewById(R.id.list);
        // The row position is the enum's ordinal, so the test relies on the filter list showing
        // items in declaration order.
        int favourites = TeamsChatFilterAdapter.ChatFilterItem.FAVORITES.ordinal();
        row(filters, favourites).performClick();
        ChatWorld.idle();

        assertEquals(home.getString(R.string.teams_chat_filter_favorites),
                ((TextView) home.findViewById(R.id.filter_text_view)).getText().toString());
        // Of the two spaces only Ops was a favourite, so exactly one row, Ops, is left.
        assertEquals(1, spaces.getAdapter().getItemCount());
        assertEquals("Ops", title(row(spaces, 0)));
    }
}
