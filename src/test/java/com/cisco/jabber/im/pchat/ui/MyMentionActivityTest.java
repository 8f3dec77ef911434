/*
 * Checks the mentions screen reached from the Rooms tab's mention bar, and that it takes in a
 * mention arriving while it is open. A persistent chat filter named "Mentions" and a first match
 * are set up on the fake servers before the home screen exists. The bar is therefore already
 * showing when the PChatListFragment tab is selected. The test follows the bar's click to
 * MyMentionActivity, builds it from the started intent, and then feeds a second match through the
 * same filter.
 */
package com.cisco.jabber.im.pchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.PChatListFragment;
import app.tabs.TabItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.utils.ChatDateFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E4: the mentions of me, opened from the Rooms tab's bar, take in a mention that arrives while open. */
@RunWith(RobolectricTestRunner.class)
public class MyMentionActivityTest {
    private static final String ROOM = "design@conference.example.test";

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
    }

    @Test
    public void mentionArrivingWhileOpenIsListed() {
        ChatWorld.addUser("bob@example.test", "Bob");
        ContactServerSide.addPersistentChatFilter("Mentions");
        // One match before anything opens; the list later shows it under a header, which gives the
        // count of 2 checked below.
        ImServerSide.filterMatch("Mentions", ROOM, "Design", "bob@example.test", "@Alice the plan");
        ChatWorld.idle();

        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            // Only the tab backed by PChatListFragment is selected; it holds the mention bar
            // checked below.
            if (item.fragmentClass == PChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        View bar = home.findViewById(R.id.mention_me);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(home.getString(R.string.new_mention), ((TextView) home.findViewById(R.id.mention_me_text)).getText().toString());
        bar.performClick();
        // The click only records the started intent; the screen itself is built from that intent
        // on the next step.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyMentionActivity.class.getName(), opened.getComponent().getClassName());

        MyMentionActivity mentions = Robolectric.buildActivity(MyMentionActivity.class, opened).setup().get();
        RecyclerView list = mentions.findViewById(R.id.mention_list);
        assertEquals(2, list.getAdapter().getItemCount());

        ImServerSide.filterMatch("Mentions", ROOM, "Design", "bob@example.test", "@Alice one more thing");
        ChatWorld.idle();

        // The new mention goes right under the "new mentions" header, above the first one.
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring and laying out the list creates view holders for its positions, so
        // findViewHolderForAdapterPosition returns rows instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView newest = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pchat_mention_room_message);
        assertTrue(newest.getText().toString(), newest.getText().toString().contains("one more thing"));
        // Sent just now: the row tells today's time, not a date at the epoch.
        String time = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mention_time)).getText().toString();
        // The row's time is compared with what formatDateOrTime gives for time 0, so a row whose
        // time was never set fails.
        assertTrue(time, time.length() > 0 && !time.equals(ChatDateFormatter.formatDateOrTime(mentions, 0)));
        // The header row's title view carries the id androidx.loader.R.id.title and must show the
        // new_mention string.
        TextView header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(androidx.loader.R.id.title);
        assertEquals(mentions.getString(R.string.new_mention), header.getText().toString());
    }
}
