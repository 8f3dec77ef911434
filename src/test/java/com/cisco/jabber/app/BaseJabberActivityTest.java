/*
 * Checks that the home screen's window carries FLAG_SECURE only when the server config value
 * DisplayScreenshotWhenSwitchApps is "false". Each test sets that config, signs in through
 * JabberLauncherTest.signIn, builds HomeActivity2 and masks its window flags. setUp registers a
 * MAM user and marks the contact list loaded first, and tearDown signs out so the next test starts
 * signed out.
 */
package com.cisco.jabber.app;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.setting.SignedInUser;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** O2: the policy on screenshots of the app decides whether a new screen may be captured. */
@RunWith(RobolectricTestRunner.class)
public class BaseJabberActivityTest {

    @Before
    public void setUp() {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.setContactListLoaded(true);
    }

    @After
    public void tearDown() {
        SignedInUser.signOut();
    }

    /**
     * The config is stored before sign-in and before the activity is built, so the screen reads
     * the policy under test when it is created.
     */
    private static int secureFlagWithPolicy(String screenshotsShown) throws Exception {
        SystemServerSide.setServerConfig("DisplayScreenshotWhenSwitchApps", screenshotsShown);
        JabberLauncherTest.signIn("user@example.test", "secret");
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        // The mask reduces the whole flags word to FLAG_SECURE or 0, so callers can compare
        // against the flag itself whatever other window flags are set.
        return home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void screenshotsBlockedWhenPolicyHidesThem() throws Exception {
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlagWithPolicy("false"));
    }

    @Test
    public void screenshotsAllowedWhenPolicyShowsThem() throws Exception {
        assertEquals(0, secureFlagWithPolicy("true"));
    }
}
