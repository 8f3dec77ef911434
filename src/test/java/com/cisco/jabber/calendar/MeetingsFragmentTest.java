/*
 * Enables the extra menu, signs in and stores one future meeting, then opens HomeActivity2,
 * selects the tab whose fragment is MeetingsFragment and checks the first row's topic and the VIEW
 * intent a tap starts. The whole setup happens inside the test method; tearDown resets the session
 * and every server-side store the test touched.
 */
package com.cisco.jabber.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.JabberLauncherTest;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import app.tabs.TabItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the meetings tab lists the coming meetings and a tap opens the meeting's join link. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsFragmentTest {

    @After
    public void tearDown() {
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        SystemServerSide.reset();
        ContactServerSide.reset();
        TelephonyServerSide.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meetingsTabListsAMeetingAndOpensItsJoinLink() throws Exception {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.setContactListLoaded(true);
        SystemServerSide.setServerConfig("EnableExtraMenu", "true");
        JabberLauncherTest.signIn("user@example.test", "secret");
        long now = System.currentTimeMillis();
        // Start and end are now plus 3,600,000 ms and now plus 7,200,000 ms, one to two hours
        // ahead. The link is stored with an &amp; entity, and the test expects the tap to open it
        // with a plain &.
        TelephonyServerSide.addMeeting("m1", "Design review", now + 3_600_000, now + 7_200_000,
                "https://meet.example.test/j?MTID=1&amp;pwd=2");

        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabItem meetings = null;
        // The last item whose fragment is MeetingsFragment is kept; if there is none, meetings
        // stays null and onTabSelected receives null.
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == MeetingsFragment.class) {
                meetings = item;
            }
        }
        home.onTabSelected(meetings);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = home.findViewById(R.id.meeting_list);
        // The RecyclerView has no child rows until it is measured and laid out, so a 480 by 800
        // pass is forced before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Design review", ((TextView) row.findViewById(R.id.meeting_topic)).getText().toString());

        row.performClick();
        Intent join = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("https://meet.example.test/j?MTID=1&pwd=2", join.getDataString());
    }
}
