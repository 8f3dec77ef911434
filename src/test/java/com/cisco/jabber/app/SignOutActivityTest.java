/*
 * Signs in during setUp, then builds SignOutActivity and checks that merely creating it ends the
 * session and starts SignInActivity with FLAG_ACTIVITY_CLEAR_TASK. tearDown signs out again so
 * that a failing test still leaves no session behind for the next one.
 */
package com.cisco.jabber.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.setting.SignedInUser;
import com.cisco.jabber.signin.ui.SignInActivity;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A9: signing out from the drawer's sign-out screen. */
@RunWith(RobolectricTestRunner.class)
public class SignOutActivityTest {

    @Before
    public void setUp() throws Exception {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        JabberLauncherTest.signIn("user@example.test", "secret");
    }

    @After
    public void tearDown() throws Exception {
        SignedInUser.signOut();
    }

    @Test
    public void signOutStopsTheSessionAndShowsSignIn() {
        LifeCycleManager lifeCycle = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager();
        assertTrue(lifeCycle.isSignedIn());

        // No click is needed: sign-out begins while the activity is set up, and the idle lets its
        // posted work finish before the lifecycle state is read.
        SignOutActivity activity = Robolectric.buildActivity(SignOutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(lifeCycle.isSignedIn());
        assertTrue(lifeCycle.isSignedOut());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The flag is checked with a mask because other flags may be set on the same intent.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
