package com.cisco.jabber.signin.crosslaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cisco.jabber.app.JabberLauncher;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Q1: a link opened with the app is checked, kept until the app is up, then handed to its handler. */
@RunWith(RobolectricTestRunner.class)
public class CrossLaunchActivityTest {

    @Before
    public void setUp() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        // handlers keep their launch history until a sign-in or sign-out, as after one here
        CallCrossLaunchHandler.getInstance().onPrimaryServiceSignedOut();
    }

    private Activity openLink(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClass(RuntimeEnvironment.getApplication(), CrossLaunchActivity.class);
        Activity activity = Robolectric.buildActivity(CrossLaunchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void chatLinkStartsTheAppAndThenOpensTheChat() {
        Activity crossLaunch = openLink("im:bob@example.test");

        Intent started = shadowOf(crossLaunch).getNextStartedActivity();
        assertEquals(JabberLauncher.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(crossLaunch.isFinishing());

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CrossLaunchDispatcher.dispatchPending(home, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertNotNull(chat);
        assertTrue(String.valueOf(chat.getExtras()), String.valueOf(chat.getExtras()).contains("bob@example.test"));

        // handled once: the stashed link is gone
        CrossLaunchDispatcher.dispatchPending(home, null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void unknownSchemeIsDroppedWithoutOpeningAnything() {
        Activity crossLaunch = openLink("nosuchscheme:whatever");

        assertTrue(crossLaunch.isFinishing());
        assertNull(shadowOf(crossLaunch).getNextStartedActivity());
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CrossLaunchDispatcher.dispatchPending(home, null);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void thirdCallLinkWithinTenSecondsIsRateLimited() {
        assertNotNull(shadowOf(openLink("tel:5551001")).getNextStartedActivity());
        assertNotNull(shadowOf(openLink("tel:5551002")).getNextStartedActivity());

        Activity third = openLink("tel:5551003");
        assertTrue(third.isFinishing());
        assertNull(shadowOf(third).getNextStartedActivity());
    }
}
