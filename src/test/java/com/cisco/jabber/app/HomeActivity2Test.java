package com.cisco.jabber.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import app.tabs.TabItem;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B1: the home screen opens the drawer's first entry and switches screens from the drawer. */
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
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        SystemServerSide.reset();
        ContactServerSide.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFirstEntryAndSwitchesOnDrawerSelection() {
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<TabItem> items = MenuItemFactory.getInstance().buildMenuItems();
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        assertEquals(items.get(0).fragmentClass, content.getClass());

        RecyclerView drawer = home.findViewById(R.id.drawer_recycler_view);
        assertTrue(drawer.getAdapter().getItemCount() >= items.size());

        // What the drawer's row click hands to the home screen.
        TabItem chats = items.get(1);
        home.onTabSelected(chats);
        shadowOf(Looper.getMainLooper()).idle();

        content = home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        assertEquals(chats.fragmentClass, content.getClass());
    }

}
