/*
 * Drives the licence screen under Robolectric and checks what a single click on accept leaves
 * behind: the stored version, the next activity and the screen closing. setUp registers a MAM user
 * and blanks the stored licence version, so the activity is built in the not-accepted state.
 */
package com.cisco.jabber.signin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.JabberLauncher;
import com.cisco.jabber.utils.JabberUtils;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.OnboardingPrefs;

/** A2: accepting the licence stores the app version and hands back to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Before
    public void setUp() {
        // The MAM user has to be registered before the activity is built, because building it runs
        // its whole start-up sequence.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        // An empty stored version is the not-accepted starting point that the first assertion
        // relies on.
        OnboardingPrefs.getInstance().putString("eula_version", "");
    }

    @Test
    public void acceptStoresVersionAndStartsLauncher() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertTrue(JabberUtils.isEulaNotAccepted());

        eula.findViewById(R.id.settings_eula_accept).performClick();

        assertFalse(JabberUtils.isEulaNotAccepted());
        // Accepting writes the current app version under the same key that setUp blanked.
        assertEquals(JabberUtils.getAppVersion(), OnboardingPrefs.getInstance().getString("eula_version", ""));
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(JabberLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(eula.isFinishing());
    }
}
