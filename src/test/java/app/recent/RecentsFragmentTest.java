package app.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * H1: a missed call is posted, its notification opens the missed calls tab, which lists it with today's date, and the row calls back
 * or is deleted; on a tablet the picked row stays marked.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsFragmentTest {

    private HomeActivity2 home;

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
        String id = TelephonyServerSide.incomingCall("2003", "Carol Far", false);
        CallsWorld.idle();
        TelephonyServerSide.remoteHangsUp(id);
        CallsWorld.idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = shadowOf(manager).getNotification(1001);
        assertNotNull("missed call notification", missed);
        Intent intent = shadowOf(missed.contentIntent).getSavedIntent();
        home = Robolectric.buildActivity(HomeActivity2.class, intent).setup().get();
        CallsWorld.idle();
    }

    @After
    public void tearDown() {
        // The call history outlives a test: the next test starts from its own missed call alone.
        JcfServiceManager.getInstance().getHistoryServiceManager().getHistoryCleaner().purgeCallEvents();
        CallsWorld.idle();
    }

    private RecyclerView missedList() {
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(home.getString(R.string.recents_list_missed), tabs.getTabAt(1).getText().toString());
        ViewPager2 pager = home.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView list = ((BaseRecentFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.home_content).getChildFragmentManager().findFragmentByTag("f1")).recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void missedCallRowShowsTheCallerAndCallsBack() {
        RecyclerView list = missedList();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Carol Far", ((TextView) row.findViewById(R.id.recent_all_item_caller_name)).getText().toString());
        assertEquals(home.getString(R.string.today),
                ((TextView) row.findViewById(R.id.recent_all_item_timestamp)).getText().toString());

        row.findViewById(R.id.recent_all_item_call).performClick();
        CallsWorld.idle();
        assertEquals("2003", SFHelper.getTelephonyService().getLocalConversations().get(0)
                .getRemoteParticipants().get(0).getTranslatedNumber());
    }

    @Test
    public void selectedRowIsDeleted() {
        RecyclerView list = missedList();
        list.getChildAt(0).performLongClick();
        CallsWorld.idle();
        home.findViewById(R.id.delete_selected_recent).performClick();
        CallsWorld.idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The recents list reloads a moment after the call history changes. */
    private static void reloaded(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void pickedRowStaysMarkedWhenPickedAgainAfterANewCall() {
        RecyclerView list = missedList();
        // The first pick marks the call read, and the reload drops that pick; the second one holds.
        list.getChildAt(0).performClick();
        reloaded(list);
        list.getChildAt(0).performClick();
        String id = TelephonyServerSide.incomingCall("2004", "Dave Far", false);
        CallsWorld.idle();
        TelephonyServerSide.remoteHangsUp(id);
        reloaded(list);

        View carol = list.getChildAt(1);
        assertEquals("Carol Far", ((TextView) carol.findViewById(R.id.recent_all_item_caller_name)).getText().toString());
        carol.performClick();
        assertTrue(carol.isActivated());
    }
}
