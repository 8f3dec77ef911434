package com.cisco.jabber.im.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cisco.jabber.im.chat.ChatWorld.row;
import static com.cisco.jabber.im.startchat.StartChatActivityTest.open;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.tabs.TabItem;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.menu.MenuItemFactory;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.teams.mode.ConversationListManager;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.widget.SwitchCompatView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** F2 and F3: a space's management screens, reached from its chat list, and its row there after a rename. */
@RunWith(RobolectricTestRunner.class)
public class TeamsManagementMoreFragmentTest {
    private static final String SPACE = "design@conference.example.test";

    private HomeActivity2 home;

    @Before
    public void setUp() {
        ChatWorld.reset();
        SystemServerSide.setSparkMessagingMode(true);
        ChatWorld.signIn();
        ImServerSide.setServiceCapabilities(true, false);
        ContactServerSide.addRoom(SPACE, "Design", "", ChatRoomAccessType.OpenRoom, "", 0, new String[0]);
        ContactServerSide.addRoomBookmark(SPACE);
    }

    /** The user opens the space from the chat list, then its management screen. */
    private TeamsManagementActivity openSpaceManagement(String space, String name) {
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        for (TabItem item : MenuItemFactory.getInstance().buildMenuItems()) {
            if (item.fragmentClass == TeamsChatListFragment.class) {
                home.onTabSelected(item);
            }
        }
        ChatWorld.idle();
        spaceRow(name).performClick();
        ChatWorld.idle();
        TeamsManagementActivity.launch(home, space);
        return open(TeamsManagementActivity.class);
    }

    /** The chat list's row of the space with that name. */
    private View spaceRow(String name) {
        RecyclerView spaces = home.findViewById(R.id.list);
        for (int i = 0; i < spaces.getAdapter().getItemCount(); i++) {
            View row = row(spaces, i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.space_title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void renamedSpaceRowShowsTheNewName() {
        String plan = "plan@conference.example.test";
        ContactServerSide.addRoom(plan, "Launch Plan", "", ChatRoomAccessType.OpenRoom, "", 0, new String[] {ChatWorld.ME});
        ContactServerSide.addRoomBookmark(plan);
        TeamsManagementActivity manage = openSpaceManagement(plan, "Launch Plan");
        manage.findViewById(R.id.teams_info_container).performClick();
        TeamsProfileActivity profile = open(TeamsProfileActivity.class);

        shadowOf(profile).clickMenuItem(R.id.edit_team_profile);
        ((EditText) profile.findViewById(R.id.team_name_edit)).setText("Launch Plan 2027");
        shadowOf(profile).clickMenuItem(R.id.edit_done);
        ChatWorld.idle();

        assertEquals("Launch Plan 2027", ((TextView) manage.findViewById(R.id.primary_text)).getText().toString());
        assertNotNull(spaceRow("Launch Plan 2027"));
    }

    @Test
    public void leavingSpaceTakesItOffTheList() {
        TeamsManagementActivity manage = openSpaceManagement(SPACE, "Design");
        assertEquals("Design", ((TextView) manage.findViewById(R.id.primary_text)).getText().toString());
        manage.findViewById(R.id.teams_info_container).performClick();
        assertEquals(SPACE, open(TeamsProfileActivity.class).getIntent().getStringExtra("KEY_TEAMS_CONVERSATION_ID"));
        shadowOf(manage).clickMenuItem(R.id.space_more);
        TeamsManagementMoreActivity more = open(TeamsManagementMoreActivity.class);

        TextView leave = more.findViewById(R.id.leave_space_text);
        assertEquals(more.getString(R.string.teams_leave_space), leave.getText().toString());
        leave.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();

        assertTrue(more.isFinishing());
        assertEquals(0, ConversationListManager.getInstance().getConversations().size());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    /** The server has no room to mute for a one-to-one chat, so it refuses the mute. */
    @Test
    public void refusedMuteShowsAnErrorAndTurnsTheSwitchBackOff() {
        ChatWorld.addUser("bob@example.test", "Bob");
        ImServerSide.receiveMessage(null, "bob@example.test", "hi");
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        TeamsManagementActivity.launch(home, "bob@example.test");
        shadowOf(open(TeamsManagementActivity.class)).clickMenuItem(R.id.space_more);
        TeamsManagementMoreActivity more = open(TeamsManagementMoreActivity.class);

        SwitchCompatView mute = more.findViewById(R.id.mute_space_switch);
        mute.performClick();
        ChatWorld.idle();

        assertFalse(mute.isChecked());
        assertEquals(more.getString(R.string.mute_space_error_msg), open(DialogActivity.class).getIntent().getStringExtra("message_text"));
    }

    @Test
    public void filesTabListsSharedFileWithSenderAndDate() {
        ChatWorld.addUser("bob@example.test", "Bob");
        TeamsManagementActivity manage = openSpaceManagement(SPACE, "Design");
        ImServerSide.receiveFile(SPACE, "bob@example.test", "plan.pdf", new byte[] {1, 2, 3});
        ChatWorld.idle();

        View file = row(filesTab(manage), 0);
        assertEquals("plan.pdf", ((TextView) file.findViewById(R.id.teams_file_name)).getText().toString());
        String today = DateTimeUtil.formatDate(manage, System.currentTimeMillis());
        assertEquals("Bob  " + today, ((TextView) file.findViewById(R.id.teams_file_desc)).getText().toString());
    }

    /** The user opens the space management's files tab; its list of files. */
    public static RecyclerView filesTab(TeamsManagementActivity manage) {
        ((TabLayout) manage.findViewById(R.id.teams_management_tab_layout)).getTabAt(1).select();
        ViewPager2 pager = manage.findViewById(R.id.teams_management_view_pager);
        pager.measure(0, 0);
        pager.layout(0, 0, 1000, 2000);
        ChatWorld.idle();
        RecyclerView files = null;
        for (Fragment fragment : manage.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TeamsFileListFragment) {
                files = fragment.requireView().findViewById(R.id.list);
            }
        }
        return files;
    }
}
