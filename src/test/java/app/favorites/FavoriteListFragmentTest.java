/*
 * Drives the favourites screen through a real home activity under Robolectric. setUp signs in with
 * a two-entry contact list. The test makes both entries favourites, opens the second tab and reads
 * the rows shown. A long press on the first row starts an action mode, and the test fires its
 * delete item through the menu. It then checks both the favourite manager and the redrawn rows.
 * rows lays the list out at a fixed size so row views exist, and first searches a view tree for a
 * view of a given type.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.JabberLauncherTest;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.FavouriteListManager;
import com.cisco.jabber.setting.SignedInUser;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** C7: the user deletes one favourite of two from the favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListFragmentTest {

    @Before
    public void setUp() throws Exception {
        // The user-info lookup is registered before sign-in, so an identity is already in place
        // when signIn runs.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        // The list is marked loaded only after both entries are added, so the loaded list holds
        // both addresses that findContact looks up in the test.
        ContactServerSide.setContactListLoaded(true);
        JabberLauncherTest.signIn("user@example.test", "secret");
    }

    @After
    public void tearDown() {
        // Undoes the sign-in from setUp, so each test starts signed out.
        SignedInUser.signOut();
    }

    private static List<String> rows(RecyclerView list) {
        // Pending main-looper work, such as adapter updates, runs first, so the rows reflect the
        // latest data.
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView creates row views only during layout. An exact 1080 by 1920 measure and
        // layout binds as many rows as fit, so getChildCount counts visible rows rather than
        // adapter items.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's display-name text is collected in child order; the test expects these
            // texts to equal the contacts' addresses.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_display_name)).getText().toString());
        }
        return names;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // The view is checked before its children, so the search is depth-first and returns the
        // first match in child order; it returns null when the tree holds no view of the type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deletingOneOfTwoFavouritesKeepsTheOther() {
        FavouriteListManager favourites = JcfServiceManager.getInstance().getContactManager().getFavouriteListManager();
        ContactVector both = new ContactVector();
        both.add(JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().findContact("ann@example.test"));
        both.add(JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate().findContact("bob@example.test"));
        // Both contacts become favourites before the activity is built, so the list already holds
        // them when the tab first opens.
        favourites.addContactsToFavourites(both);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The contacts screen's second tab.
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.favorite_list);
        assertEquals(List.of("ann@example.test", "bob@example.test"), rows(list));

        // The long press on row 0, the first address, starts selection mode with that row
        // selected.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete item lives in the ActionMenuView inside the action mode bar and is fired by
        // its id with no flags.
        first(home.findViewById(androidx.appcompat.R.id.action_mode_bar), ActionMenuView.class).getMenu()
                .performIdentifierAction(R.id.contact_actionmenu_delete, 0);

        // The manager is checked as well as the view, to show that only the selected favourite was
        // removed from the data.
        assertFalse(favourites.isFavouriteUri("ann@example.test"));
        assertTrue(favourites.isFavouriteUri("bob@example.test"));
        // rows idles the looper again, so the list is laid out after the deletion before it is
        // read.
        assertEquals(List.of("bob@example.test"), rows(list));
    }
}
