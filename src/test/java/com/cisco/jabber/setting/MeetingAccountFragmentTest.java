/*
 * Signs in to a meetings site through the account screen, then reopens MeetingAccountFragment to
 * see the result. setUp enables meetings in the server config, points it at one site, signs the
 * user in, registers that site with a right password, and sets meeting sign-in error 8 at the
 * telephony server side. open builds SettingChildActivity around a named fragment and drains the
 * main looper. signInFromAccountRow goes from SettingsContainerFragment's meeting server entry to
 * the form, and apply fills it in and lets two seconds of looper time pass so the sign-in result
 * arrives.
 */
package com.cisco.jabber.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J3: signing in to the meetings account from its form; the outcome shows when the form opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingAccountFragmentTest {
    /**
     * The same address is used as the configured meeting server and as the site registered with
     * credentials, so the account row must show it.
     */
    private static final String SITE = "meet.example.test";

    @Before
    public void setUp() {
        SystemServerSide.setServerConfig("Meetings_Enabled", "true");
        SystemServerSide.setServerConfig("Meeting_Server_Address", SITE);
        SignedInUser.signIn();
        TelephonyServerSide.addMeetingSite(SITE, "Example", false, "alice", "right-pw");
        TelephonyServerSide.setMeetingSignInError(8);
    }

    private Activity open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingChildActivity.class)
                .putExtra("fragmentName", fragment.getName());
        Activity activity = Robolectric.buildActivity(SettingChildActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void apply(Activity form, String password) {
        ((EditText) form.findViewById(R.id.setting_account_username)).setText("alice");
        EditText passwordInput = form.findViewById(R.id.setting_account_password);
        // The password field must be enabled before typing; the test fails here if the form has
        // locked it.
        assertTrue(passwordInput.isEnabled());
        passwordInput.setText(password);
        form.findViewById(R.id.setting_account_btn).performClick();
        // idleFor advances the main looper's clock by two seconds, running posted and delayed
        // tasks that fall due in that span, so the sign-in outcome is applied before the form is
        // reopened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** From the drawer's meetings account row: its server list leads to the sign-in form. */
    private void signInFromAccountRow(String password) {
        Activity account = open(SettingsContainerFragment.class);
        TextView server = account.findViewById(R.id.meeting_server_main);
        // The row must show the configured site before it is tapped.
        assertEquals(SITE, server.getText().toString());
        server.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        apply(account, password);
    }

    @Test
    public void wrongPasswordShowsThePasswordErrorAndTheRightOneSignsIn() {
        signInFromAccountRow("wrong-pw");
        // A freshly opened form shows the previous attempt's outcome in its connect bar, here the
        // invalid-password message.
        Activity form = open(MeetingAccountFragment.class);
        assertEquals(form.getString(R.string.webexmeeting_error_account_password_invalid),
                ((TextView) form.findViewById(R.id.connectbar_text)).getText().toString());

        signInFromAccountRow("right-pw");
        // After the right password, the reopened form's button carries the general delete string.
        Button button = open(MeetingAccountFragment.class).findViewById(R.id.setting_account_btn);
        assertEquals(form.getString(R.string.general_delete_std), button.getText().toString());
    }
}
