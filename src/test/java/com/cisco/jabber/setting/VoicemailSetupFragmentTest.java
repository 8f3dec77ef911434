/*
 * Robolectric test for voicemail account setup. setUp turns voicemail on in the server config,
 * signs in and gives the telephony server side an account "alice" with password "vm-right". The
 * test opens the setup screen directly by fragment name, submits a wrong password and expects the
 * authentication error in the connect bar, then submits the right one and expects the screen to
 * finish.
 */
package com.cisco.jabber.setting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * I5: setting up the voicemail account; a wrong password shows why, the right one closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailSetupFragmentTest {

    @Before
    public void setUp() {
        // Both config values are set before signIn so they are in place while the sign-in runs.
        SystemServerSide.setServerConfig("Voicemail_Enabled", "true");
        SystemServerSide.setServerConfig("VVM_Mailstore_Server_0", "vm.example.test");
        SignedInUser.signIn();
        TelephonyServerSide.addVoicemailAccount("alice", "vm-right");
    }

    /**
     * The same helper serves both attempts, so the username is typed again each time and only the
     * password differs.
     */
    private void apply(Activity setup, String password) {
        ((EditText) setup.findViewById(R.id.setting_account_username)).setText("alice");
        EditText passwordInput = setup.findViewById(R.id.setting_account_password);
        // The password field must be enabled before typing, or setText would land on a field the
        // user could not edit.
        assertTrue(passwordInput.isEnabled());
        passwordInput.setText(password);
        setup.findViewById(R.id.setting_account_btn).performClick();
        // One looper pass lets the reply to the click be handled before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneClosesTheScreen() {
        // The "fragmentName" extra names the fragment to host, skipping the settings list used by
        // the other tests here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingChildActivity.class)
                .putExtra("fragmentName", VoicemailSetupFragment.class.getName());
        Activity setup = Robolectric.buildActivity(SettingChildActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        apply(setup, "vm-wrong");
        String bar = ((TextView) setup.findViewById(R.id.connectbar_text)).getText().toString();
        // startsWith allows text after the error message; the bar text is the assertion message so
        // a failure shows what was there.
        assertTrue(bar, bar.startsWith(setup.getString(R.string.vvm_error_authentication_failed_message)));

        apply(setup, "vm-right");
        assertTrue(setup.isFinishing());
    }
}
