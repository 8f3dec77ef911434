package com.cisco.jabber.contact.buddylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.JabberLauncherTest;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.startchat.StartChatActivityTest;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.setting.SignedInUser;
import com.cisco.jabber.system.widgets.SearchView;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** C1, C2, C3: the contact list of the home screen follows what the user does to contacts and groups; D1: a contact row opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    private HomeActivity2 home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.setContactListLoaded(true);
        JabberLauncherTest.signIn("user@example.test", "secret");
        home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = find(home.getSupportFragmentManager()).getView().findViewById(R.id.contact_list);
    }

    @After
    public void tearDown() {
        SignedInUser.signOut();
    }

    private static ContactListFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ContactListFragment && fragment.getView() != null) {
                return (ContactListFragment) fragment;
            }
            ContactListFragment child = find(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The list's rows as the user reads them: group names and contact names. */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.contact_display_name);
            if (name == null) {
                name = row.findViewById(R.id.group_name);
            }
            texts.add(name == null ? "" : name.getText().toString());
        }
        return texts;
    }

    private View row(String text) {
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.contact_display_name);
            if (name == null) {
                name = row.findViewById(R.id.group_name);
            }
            if (name != null && text.contentEquals(name.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    /** The menu view of the contextual bar (the framework opens it beside the screen's toolbar). */
    public static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View withText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (text.contentEquals(((TextView) group.getChildAt(i)).getText())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Picks an entry of the add button's menu. */
    private void addMenu(int entry) {
        home.findViewById(R.id.contact_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        withText(ShadowDialog.getLatestDialog().findViewById(R.id.item_container), home.getString(entry)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a group header and picks an entry of its menu. */
    private void groupMenu(String group, int entry) {
        row(group).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (home.getString(entry).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a group name into the open group dialog and saves it. */
    private void nameGroup(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_group_name)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingAContactTakesItsRowAway() {
        row("Team").performClick();
        assertTrue(rows().contains("ann@example.test"));

        row("ann@example.test").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete sits in the overflow of the contextual bar, which the framework puts above the screen's toolbar.
        actionMenu(home.findViewById(androidx.appcompat.R.id.action_mode_bar)).getMenu()
                .performIdentifierAction(R.id.contact_actionmenu_delete, 0);

        assertFalse(rows().contains("ann@example.test"));
        assertTrue(rows().contains("bob@example.test"));
    }

    @Test
    public void tappingAContactOpensAChatWithIt() {
        row("Team").performClick();
        row("ann@example.test").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chat = StartChatActivityTest.nextStarted(ChatActivity.class);
        assertEquals("ann@example.test", chat.getStringExtra("TO_CHAT_URI"));
    }

    @Test
    public void aContactDroppedBackOnItsOwnGroupSlidesBackInAWindow() {
        row("Team").performClick();
        row("ann@example.test").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View moveIcon = row("ann@example.test").findViewById(R.id.move_icon);
        moveIcon.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipData clip = ClipData.newPlainText("move_contact", "");

        // A contact cannot move into the group that holds it, so the drop is refused.
        View team = row("Team");
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            team.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(10)
                    .setLocalState(moveIcon).setClipData(clip).setClipDescription(clip.getDescription()).build());
        }

        // The snapshot is on screen in its own window as the slide back begins.
        boolean shown = false;
        for (View window : ((ShadowWindowManagerImpl) shadowOf(home.getWindowManager())).getViews()) {
            if (window instanceof ImageView && ((ImageView) window).getDrawable() != null) {
                shown = true;
                // The host's animation stand-in cannot step a window's root view; a device draws it.
                window.clearAnimation();
            }
        }
        assertTrue(shown);
        assertTrue(ContactUtils.isInGroup("Team", "ann@example.test"));
    }

    @Test
    public void aGroupNearTheListsLowerEdgeLightsUpWhenADraggedContactEntersIt() {
        ContactServerSide.addContactToList("Other", "cat@example.test");
        ContactServerSide.addContactToList("Spare", "dan@example.test");
        row("ann@example.test").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View moveIcon = row("ann@example.test").findViewById(R.id.move_icon);
        moveIcon.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The drag folds the groups into three 48 px headers in a 140 px list: the middle one's centre (72)
        // lies above the lower auto-scroll band of 1.2 header heights (58 px), though inside 1.2 contact rows (77 px).
        View other = row("Other");
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(140, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 140);
        ClipData clip = ClipData.newPlainText("move_contact", "");
        // The finger moves onto the middle header; the list tells the header it was entered.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION}) {
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(10).setY(72)
                    .setLocalState(moveIcon).setClipData(clip).setClipDescription(clip.getDescription()).build());
        }

        assertTrue(other.isHovered());
    }

    @Test
    public void aContactAddedWithTheAddButtonShowsInTheList() {
        ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry("dan.add@example.test", "Dan Adder"));
        addMenu(R.string.contact_add_menu);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AddContactActivity> controller = Robolectric.buildActivity(AddContactActivity.class, intent).setup();
        AddContactActivity add = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = null;
        for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
            if (fragment.getChildFragmentManager().findFragmentById(R.id.search_view) != null) {
                search = (SearchView) fragment.getChildFragmentManager().findFragmentById(R.id.search_view);
            }
        }
        search.getEditText().setText("dan.add@example.test");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(add).getOptionsMenu().findItem(R.id.menu_done).getActionView().findViewById(R.id.done_text).performClick();
        assertTrue(add.isFinishing());
        controller.pause().stop().destroy();

        row("Team").performClick();
        assertTrue(rows().contains("Dan Adder"));
    }

    @Test
    public void aGroupIsMadeRenamedAndRemovedFromTheListMenus() {
        addMenu(R.string.contact_add_group);
        nameGroup("Project");
        assertTrue(rows().contains("Project"));

        groupMenu("Project", R.string.contact_rename_group);
        nameGroup("Launch");
        assertTrue(rows().contains("Launch"));
        assertFalse(rows().contains("Project"));

        groupMenu("Launch", R.string.contact_remove_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(rows().contains("Launch"));
        assertTrue(rows().contains("Team"));
    }
}
