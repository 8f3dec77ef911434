/*
 * Checks the directory account screen opened by SettingId.ldap_settings after sign-in, with
 * credentials made editable at the contact server side. Typing a username and password and tapping
 * the button saves the username into the credentials store. The screen finishes once the server
 * side reports the credentials valid. The verified state is put back to UNKNOWN after each test so
 * a later test does not start with accepted credentials.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.contactservicemodule.DirectoryCredentialsVerified;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** K3: directory credentials entered on the directory account screen are saved, and the screen closes once the directory accepts them. */
@RunWith(RobolectricTestRunner.class)
public class LdapSettingsFragmentTest {

    @After
    public void tearDown() {
        ContactServerSide.setDirectoryCredentialsVerified(DirectoryCredentialsVerified.UNKNOWN);
    }

    @Test
    public void enteredDirectoryAccountIsSaved() {
        SignedInUser.signIn();
        ContactServerSide.setCredentialsEditable(true);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.ldap_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        // The account form is filled in after setup, so the test waits for the username field
        // before using the screen.
        waitFor(() -> screen.findViewById(R.id.setting_account_username) != null);
        // The phone-services switches belong to the phone account's screen only.
        assertFalse(screen.findViewById(R.id.setting_switch_disable_telephony_service).isShown());
        assertFalse(screen.findViewById(R.id.setting_switch_disconnect_notify).isShown());

        ((EditText) screen.findViewById(R.id.setting_account_username)).setText("dir-alice");
        ((EditText) screen.findViewById(R.id.setting_account_password)).setText("dir-secret");
        screen.findViewById(R.id.setting_account_btn).performClick();
        // The saved username is read back from the system service manager's credentials store
        // under key 1500L.
        assertEquals("dir-alice", JcfServiceManager.getInstance().getSystemServiceManager()
                .getCredentialsStore().getCredentials(1500L).getUsername());

        ContactServerSide.setDirectoryCredentialsVerified(DirectoryCredentialsVerified.VALID);
        // Setting VALID on the server side is what drives the screen to finish; waitFor polls for
        // isFinishing, and the assert after it fails if the wait ended without it.
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }
}
