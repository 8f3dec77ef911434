package com.cisco.jabber.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.app.HomeActivity2Test;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.vvm.VMListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * I5: setting up the voicemail account; a wrong password shows why, the right one closes the screen; a
 * password changed on the server shows why on the list, in the drawer and in the setup, where the new one can be typed.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailSetupFragmentTest {

    @Before
    public void setUp() {
        SystemServerSide.setServerConfig("Voicemail_Enabled", "true");
        SystemServerSide.setServerConfig("VVM_Mailstore_Server_0", "vm.example.test");
        SignedInUser.signIn();
        TelephonyServerSide.addVoicemailAccount("alice", "vm-right");
    }

    @After
    public void tearDown() {
        SignedInUser.signOut();
        TelephonyServerSide.reset();
    }

    private void apply(Activity setup, String password) {
        ((EditText) setup.findViewById(R.id.setting_account_username)).setText("alice");
        EditText passwordInput = setup.findViewById(R.id.setting_account_password);
        assertTrue(passwordInput.isEnabled());
        passwordInput.setText(password);
        setup.findViewById(R.id.setting_account_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingChildActivity.class)
                .putExtra("fragmentName", VoicemailSetupFragment.class.getName());
        Activity setup = Robolectric.buildActivity(SettingChildActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    private static String drawerText(HomeActivity2 home) {
        RecyclerView drawer = home.findViewById(R.id.drawer_recycler_view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.menu_item_account_info);
            text.append(title == null ? "" : title.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneClosesTheScreen() {
        Activity setup = open();

        apply(setup, "vm-wrong");
        String bar = ((TextView) setup.findViewById(R.id.connectbar_text)).getText().toString();
        assertTrue(bar, bar.startsWith(setup.getString(R.string.vvm_error_authentication_failed_message)));

        apply(setup, "vm-right");
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aMistypedUsernameCorrectedWithTheSamePasswordSignsIn() {
        Activity setup = open();
        ((EditText) setup.findViewById(R.id.setting_account_username)).setText("alise");
        ((EditText) setup.findViewById(R.id.setting_account_password)).setText("vm-right");
        setup.findViewById(R.id.setting_account_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        apply(setup, "vm-right");
        assertTrue(setup.isFinishing());
    }

    @Test
    public void passwordChangedOnTheServerShowsTheErrorAndTheNewOneCanBeTyped() {
        apply(open(), "vm-right");
        TelephonyServerSide.addVoicemailAccount("alice", "vm-new");
        TelephonyServerSide.voicemailRegisterResult(VoicemailError.AuthenticationFailed);
        shadowOf(Looper.getMainLooper()).idle();

        Activity list = Robolectric.buildActivity(VMListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.message_setting_vvm_reset_area).getVisibility());
        HomeActivity2 home = HomeActivity2Test.openHome();
        String drawer = drawerText(home);
        assertTrue(drawer, drawer.contains(home.getString(R.string.vvm_disconnected)));
        Activity setup = open();
        String bar = ((TextView) setup.findViewById(R.id.connectbar_text)).getText().toString();
        assertTrue(bar, bar.startsWith(setup.getString(R.string.vvm_error_authentication_failed_message)));
        apply(setup, "vm-new");
        assertTrue(setup.isFinishing());
    }
}
