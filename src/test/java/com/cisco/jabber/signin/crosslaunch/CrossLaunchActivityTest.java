/*
 * Robolectric tests for links and shares sent into the app from outside. open lets the package
 * manager pick the screen from the manifest, checks it is an alias of CrossLaunchActivity and
 * builds that activity with the resolved intent. A link received before sign-in starts the
 * launcher and is kept until HomeActivity2 comes up after ChatWorld's sign-in, which then starts
 * the handler. Shared text goes through the contact chooser, whose result is handed to home by
 * hand, into that contact's chat. Call links are rate limited, and setUp clears launch history so
 * counts start at zero.
 */
package com.cisco.jabber.signin.crosslaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.JabberLauncher;
import com.cisco.jabber.im.chat.ChatActivity;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.im.chat.autosend.ChooseContactActivity;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Q1: a link opened with the app is checked, kept until the app is up, then handed to its handler.
 * Q2: content shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossLaunchActivityTest {
    /**
     * Contact address used by the chat link, the share test and the contacts added.
     */
    private static final String BOB = "bob@example.test";

    @Before
    public void setUp() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        // handlers keep their launch history until a sign-in or sign-out, as after one here
        CallCrossLaunchHandler.getInstance().onPrimaryServiceSignedOut();
    }

    @After
    public void tearDown() {
        // The app is reset before ChatWorld so the chat state is cleared after the app stops using
        // it; the final idle runs what both resets posted.
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        ChatWorld.reset();
        ChatWorld.idle();
    }

    /** What the system does with an intent from another app: the manifest picks the screen. */
    private static Activity open(Intent intent) {
        // A null result means no manifest entry accepts the intent, reported as a failure with the
        // intent in the message.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("the app does not take " + intent, target);
        // targetActivity is set only for an activity-alias, so the entry found must be an alias
        // pointing at CrossLaunchActivity.
        assertEquals(CrossLaunchActivity.class.getName(), target.activityInfo.targetActivity);
        // The intent is addressed to the alias name, as the system would deliver it, before the
        // activity is built.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(CrossLaunchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Activity openLink(String uri) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** The next activity started from the screen with the class, skipping others. */
    private static Intent nextStarted(Activity from, Class<?> type) {
        // Each call consumes one queued start; non-matching ones are dropped, and the loop ends at
        // the first match or at null when the queue is empty.
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !type.getName().equals(next.getComponent().getClassName()));
        assertNotNull(type.getSimpleName() + " not opened", next);
        return next;
    }

    @Test
    public void chatLinkStartsTheAppAndAfterSignInOpensTheChatWithItsSubject() {
        // Before sign-in the link only starts the launcher; the subject "Lunch" must survive until
        // the chat opens.
        Activity crossLaunch = openLink("im:bob@example.test?message;subject=Lunch");

        Intent started = shadowOf(crossLaunch).getNextStartedActivity();
        assertEquals(JabberLauncher.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(crossLaunch.isFinishing());

        // Sign-in and the contact come after the link, so home must pick up the stashed link
        // itself.
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        ChatWorld.idle();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, nextStarted(home, ChatActivity.class)).setup().get();
        ChatWorld.idle();
        assertEquals("Lunch", ((EditText) chat.findViewById(R.id.input_area)).getText().toString());

        // handled once: the stashed link is gone
        CrossLaunchDispatcher.dispatchPending(home, null);
        // Nothing else is queued on home after this dispatch.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void imtoLinkWithoutAPathIsHandledWithoutCrashingTheApp() {
        // A link with only the address and no message part: the activity still finishes and home
        // stays open.
        Activity crossLaunch = openLink("imto:bob@example.test");
        assertTrue(crossLaunch.isFinishing());

        ChatWorld.signIn();
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        ChatWorld.idle();
        assertFalse(home.isFinishing());
    }

    @Test
    public void linkOfAnotherSchemeDoesNotOpenTheApp() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gopher://example.test/menu"));
        // No manifest entry accepts this scheme, so the app is never offered the link.
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0));
    }

    /** Q2: text shared from another app goes, once a contact is chosen, into that contact's chat. */
    @Test
    public void sharedTextIsSentInTheChosenContactsChat() {
        ChatWorld.signIn();
        ChatWorld.addUser(BOB, "Bob");
        ContactServerSide.addContactToList("Friends", BOB);
        // Sign-in and the contact list are in place before the share, so home can go straight to
        // the chooser.
        ChatWorld.idle();

        Activity crossLaunch = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        Intent homeIntent = nextStarted(crossLaunch, HomeActivity2.class);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class, homeIntent).setup().get();
        ChatWorld.idle();

        Intent chooserIntent = nextStarted(home, ChooseContactActivity.class);
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, chooserIntent).setup().get();
        ChatWorld.idle();
        tapRow(chooser, "Bob");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();
        assertTrue(chooser.isFinishing());
        // Robolectric does not return results between built activities, so the chooser's code and
        // data are handed to home here.
        shadowOf(home).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ChatWorld.idle();

        Robolectric.buildActivity(ChatActivity.class, nextStarted(home, ChatActivity.class)).setup();
        ChatWorld.idle();
        // Exactly one message, the shared text, must have reached Bob, proving it was sent and not
        // just put in the input box.
        assertEquals(Collections.singletonList("Look at this"), ImServerSide.sentMessages(BOB));
    }

    /**
     * Only rows currently laid out are searched; rows without a display name are skipped, and no
     * match throws AssertionError.
     */
    private static void tapRow(Activity activity, String name) {
        RecyclerView list = findList(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rowName = row.findViewById(R.id.contact_display_name);
            if (rowName != null && name.contentEquals(rowName.getText())) {
                row.performClick();
                ChatWorld.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null when the tree
     * has none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void thirdCallLinkWithinTenSecondsIsRateLimited() {
        // The first two call links each start something, here one immediately after another.
        assertNotNull(shadowOf(openLink("tel:5551001")).getNextStartedActivity());
        assertNotNull(shadowOf(openLink("tel:5551002")).getNextStartedActivity());

        Activity third = openLink("tel:5551003");
        // The third, within the same moment, finishes without starting anything.
        assertTrue(third.isFinishing());
        assertNull(shadowOf(third).getNextStartedActivity());
    }
}
