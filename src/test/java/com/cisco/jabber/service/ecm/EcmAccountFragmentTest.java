/*
 * Drives the cloud storage account settings screen through connecting and then removing an
 * account, and through a refused sign-in. setUp resets ChatWorld, signs in and registers an
 * account on ImServerSide. openAccount starts SettingChildActivity for ecm_settings from a plain
 * activity and builds the screen from the captured intent. getStarted taps the account type row,
 * checks that the staging page shows, and presses its get-started button. Every UI step is
 * followed by ChatWorld.idle, so queued work runs before the next assertion.
 */
package com.cisco.jabber.service.ecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cisco.im.intune.R;
import com.cisco.jabber.im.chat.ChatWorld;
import com.cisco.jabber.jcf.impresenceservicesmodule.ImServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.MsEcmDriveType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.setting.SettingChildActivity;
import com.cisco.jabber.setting.SettingId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** P1: connecting the cloud file storage account, and removing it. */
@RunWith(RobolectricTestRunner.class)
public class EcmAccountFragmentTest {

    @Before
    public void setUp() {
        ChatWorld.reset();
        ChatWorld.signIn();
        ImServerSide.setEcmAccount("app-client", "https://login.example.test", "Alice Example", "alice@example.test",
                MsEcmDriveType.OneDriveBusiness);
    }

    private static SettingChildActivity openAccount() {
        // Under Robolectric, starting an activity only records the intent. The intent is taken
        // back and a real activity is built from it, so the screen gets exactly the extras the
        // start call put in.
        SettingChildActivity.start(Robolectric.buildActivity(FragmentActivity.class).setup().get(), SettingId.ecm_settings);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SettingChildActivity screen = Robolectric.buildActivity(SettingChildActivity.class, intent).setup().get();
        ChatWorld.idle();
        return screen;
    }

    private static String text(SettingChildActivity screen, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Sign in from the account screen's "get started" page; returns that page's button. */
    private static View getStarted(SettingChildActivity screen) {
        screen.findViewById(R.id.accountTypeContainer).performClick();
        ChatWorld.idle();
        assertEquals(screen.getString(R.string.ecm_staging_title), text(screen, R.id.onedrive_title));
        // The button lives inside the get-started container, so it is looked up within that view
        // rather than in the whole screen.
        View button = screen.findViewById(R.id.ecmGetStarted).findViewById(R.id.button);
        assertEquals(screen.getString(R.string.ecm_get_started), ((TextView) button).getText().toString());
        button.performClick();
        ChatWorld.idle();
        return button;
    }

    @Test
    public void connectThenRemoveAccount() {
        SettingChildActivity screen = openAccount();
        getStarted(screen);
        assertEquals(screen.getString(R.string.ecm_connected_title), text(screen, R.id.onedrive_connected_title));
        // Done on the connected page closes the screen.
        screen.findViewById(R.id.ecmConnectedDone).findViewById(R.id.button).performClick();
        assertTrue(screen.isFinishing());

        SettingChildActivity again = openAccount();
        // Reopening shows the connected account's details instead of the account type choice.
        assertEquals(View.VISIBLE, again.findViewById(R.id.ecmContainer).getVisibility());
        assertEquals("Alice Example", text(again, R.id.ecmFullName));
        // Delete asks for confirmation; the positive button of the latest dialog confirms it.
        again.findViewById(R.id.ecmDeleteAccount).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatWorld.idle();

        // After removal the service is no longer authenticated, and the same screen shows the
        // account type choice again.
        assertFalse(JcfServiceManager.getInstance().getEcmService().isMsAuthenticated());
        assertEquals(View.VISIBLE, again.findViewById(R.id.accountTypeContainer).getVisibility());
    }

    @Test
    public void refusedSignInStaysOnGetStartedReadyToRetry() {
        // The refusal is set before the screen opens, so the click in getStarted fails.
        ImServerSide.setEcmSignInRefused(true);
        SettingChildActivity screen = openAccount();

        View button = getStarted(screen);

        assertFalse(JcfServiceManager.getInstance().getEcmService().isMsAuthenticated());
        // The button stays enabled and visible on the staging page, so the user can try again.
        assertTrue(button.isEnabled());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(screen.getString(R.string.ecm_staging_title), text(screen, R.id.onedrive_title));
    }
}
