/*
 * Drives the home screen through the bottom tabs, the side drawer and the toolbar's search action,
 * checking which fragment sits in the home_content container after each step. Every test starts
 * signed in and signs out afterwards. openHome and tapDrawerRow are public so other screen tests
 * can reuse them. Clicks post their work to the main looper, so each action is followed by idle()
 * before anything is asserted.
 */
package com.cisco.jabber.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import app.tabs.TabItem;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.contact.search.SearchActivity;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.setting.SettingsFragment;
import com.cisco.jabber.setting.SignedInUser;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** B1 (tabs and drawer) and C4 (search action) from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivity2Test {

    @Before
    public void setUp() throws Exception {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.setContactListLoaded(true);
        JabberLauncherTest.signIn("user@example.test", "secret");
    }

    @After
    public void tearDown() {
        SignedInUser.signOut();
    }

    /**
     * Takes HomeActivity2 through the full create, start, resume and visible lifecycle, then
     * drains the main looper so work posted during setup has run before the caller inspects the
     * screen.
     */
    public static HomeActivity2 openHome() {
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        idle();
        return home;
    }

    /**
     * Runs every task already queued on the main looper, which is how posted clicks and fragment
     * changes take effect in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws NullPointerException if home_content holds no fragment yet, which fails the calling
     * test instead of returning null.
     */
    private static Class<?> shown(HomeActivity2 home) {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        return content.getClass();
    }

    /**
     * Only rows currently attached as children of the RecyclerView are searched, so a row outside
     * the laid-out range is not found and AssertionError is thrown. The first row whose title
     * matches exactly is clicked and the looper idled.
     */
    public static void tapDrawerRow(HomeActivity2 home, String title) {
        RecyclerView drawer = home.findViewById(R.id.drawer_recycler_view);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView rowTitle = row.findViewById(R.id.menu_item_title_tv);
            if (rowTitle != null && title.contentEquals(rowTitle.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    @Test
    public void tabsAndDrawerRowsSwitchScreens() {
        HomeActivity2 home = openHome();
        // The first factory item must be the tab shown on a fresh start, and the bottom navigation
        // must hold exactly one menu entry per item.
        List<TabItem> items = MenuItemFactory.getInstance().buildMenuItems();
        assertEquals(items.get(0).fragmentClass, shown(home));
        BottomNavigationView tabs = home.findViewById(R.id.home_tabs);
        assertEquals(items.size(), tabs.getMenu().size());

        for (TabItem tab : items) {
            tabs.findViewById(tab.menuId).performClick();
            idle();
            assertEquals(tab.fragmentClass, shown(home));
        }

        tapDrawerRow(home, home.getString(R.string.settings));
        assertEquals(SettingsFragment.class, shown(home));
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        assertEquals(home.getString(R.string.settings), toolbar.getTitle().toString());

        // The tabs lead back from a drawer screen.
        tabs.findViewById(items.get(0).menuId).performClick();
        idle();
        assertEquals(items.get(0).fragmentClass, shown(home));
    }

    @Test
    public void homeIntentWithoutAMenuKeepsTheChosenTab() {
        // The controller is kept so a new intent can later be delivered to the same running
        // activity instead of building a second one.
        ActivityController<HomeActivity2> controller = Robolectric.buildActivity(HomeActivity2.class).setup();
        idle();
        HomeActivity2 home = controller.get();
        // Needs at least two tab items; the second is chosen so that keeping it shows the new
        // intent did not reset the selection to the first tab.
        TabItem second = MenuItemFactory.getInstance().buildMenuItems().get(1);
        home.findViewById(R.id.home_tabs).findViewById(second.menuId).performClick();
        idle();

        // e.g. a tap on the ongoing notification
        controller.newIntent(Navigator.createHomeIntent(home));
        idle();
        assertEquals(second.fragmentClass, shown(home));
    }

    @Test
    public void searchActionOpensSearch() {
        HomeActivity2 home = openHome();
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.home_search, 0));

        // The screen may start other activities as well, so started intents are consumed one by
        // one until a SearchActivity intent appears; when the queue runs dry next is null and the
        // assertion fails.
        Intent next;
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (next != null && !SearchActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("search not opened", next);
    }
}
