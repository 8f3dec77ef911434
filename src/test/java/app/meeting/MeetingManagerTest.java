/*
 * Starts a meeting from a group chat and follows it through the intents the app fires.
 * groupChatWithBobAndCarol opens a chat with two contacts from a plain host activity. It builds
 * the chat activity from the launched intent, has both contacts join on the server side, and
 * returns the chat fragment. The first pick of the meeting item finds no meetings app; the test
 * accepts the dialog, reads the package id from the store intent and installs that package. The
 * second pick sends the invitations, and once the server reports the meeting started, the app
 * opens its link. next consumes recorded intents until one matches.
 */
package app.meeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatDropDownPopupWindow;
import com.cisco.jabber.im.chat.ChatFragment;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.utils.ChatUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J2: starting a meeting from a group chat with two people; the meeting server invites them and the
 * meeting opens at its join link.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingManagerTest {
    private static final String BOB = "bob@example.test";
    private static final String CAROL = "carol@example.test";
    private static final String SERVER = "meet.example.test";

    /**
     * Drains the app's queue of started-activity intents until one matches: by action when action
     * is non-null, otherwise by component class name. Skipped intents are consumed for good, and
     * the result is null when none matches.
     */
    private static Intent next(String action, String className) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !(action != null ? action.equals(next.getAction())
                : next.getComponent() != null && className.equals(next.getComponent().getClassName())));
        return next;
    }

    private static ChatFragment groupChatWithBobAndCarol() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Contact> people = Arrays.asList(SFHelper.getContactService().FindOrCreateContactByUri(BOB),
                SFHelper.getContactService().FindOrCreateContactByUri(CAROL));
        // startChatWithContacts records an intent on the host instead of opening the chat; next
        // finds that intent below by class name.
        ChatUtils.startChatWithContacts(host, people, new Bundle());
        ChatWorld.idle();
        Intent chat = next(null, ChatActivity.class.getName());
        // The chat URI carried in the intent is the room that the server-side joins below target.
        String uri = chat.getStringExtra("TO_CHAT_URI");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        ChatWorld.idle();
        // Both joins happen before the fragment is returned, so the chat holds the two
        // participants later compared with the invitee list.
        ImServerSide.participantJoins(uri, BOB);
        ImServerSide.participantJoins(uri, CAROL);
        ChatWorld.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                return (ChatFragment) fragment;
            }
        }
        // Reached only when no ChatFragment is attached, which fails the test.
        throw new AssertionError("no chat screen");
    }

    @Test
    public void meetingFromAGroupChatInvitesBothAndOpensTheJoinLink() {
        // The world is reset before the meeting server address is set, and the address is set
        // before sign-in.
        ChatWorld.reset();
        SystemServerSide.setServerConfig("Meeting_Server_Address", SERVER);
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ChatWorld.addUser(CAROL, "Carol");
        ChatFragment chat = groupChatWithBobAndCarol();

        // Without the meetings app the user is sent to the store first, and installs it from there.
        chat.onItemSelected(ChatDropDownPopupWindow.ChatDropDownData.WEBEX_MEETING);
        ChatWorld.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();
        // The package to install comes from the store link's id query parameter, so the test
        // follows whatever package the app asks for.
        String meetingsApp = next(Intent.ACTION_VIEW, null).getData().getQueryParameter("id");
        PackageInfo installed = new PackageInfo();
        installed.packageName = meetingsApp;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = meetingsApp;
        // The package name is set on both PackageInfo and its ApplicationInfo, so lookups through
        // either find the installed package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        chat.onItemSelected(ChatDropDownPopupWindow.ChatDropDownData.WEBEX_MEETING);
        // waitFor repeats until the server has recorded invitees, rather than relying on a single
        // idle.
        ChatWorld.waitFor(() -> !TelephonyServerSide.instantMeetingInvitees(SERVER).isEmpty());
        // Arrays.asList compares in order, so the invitees must arrive in the order the chat's
        // contacts were given.
        assertEquals(Arrays.asList(BOB, CAROL), TelephonyServerSide.instantMeetingInvitees(SERVER));

        // The link arrives with its ampersand HTML-escaped as "&amp;". The assertion below expects
        // a plain "&" in the opened URL, so the entity must be unescaped before the view intent is
        // sent.
        TelephonyServerSide.instantMeetingStarted("https://" + SERVER + "/j?MTID=9&amp;pwd=1");
        ChatWorld.idle();
        assertEquals("https://" + SERVER + "/j?MTID=9&pwd=1", next(Intent.ACTION_VIEW, null).getDataString());
    }
}
