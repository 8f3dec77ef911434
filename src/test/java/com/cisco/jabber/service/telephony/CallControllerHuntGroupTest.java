/*
 * Drives the hunt group feature through the home screen's drawer. The test signs in with a phone
 * line, sets a hunt group on TelephonyServerSide, waits for the phone service, and then finds the
 * drawer row showing the logged-out state and opens its switch. Turning the switch on must log the
 * selected device in. Setting the server-side state again must turn the switch off and start the
 * logged-out alert activity.
 */
package com.cisco.jabber.service.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceHuntGroupState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.telephony.call.HuntGroupLoggedOutDialogActivity;
import com.cisco.jabber.widget.SwitchCompatView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G11: logging in to the hunt group from the drawer's Hunt group switch, and the alert when the phone system
 * logs the device out.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerHuntGroupTest {

    @Test
    public void switchLogsInAndPhoneSystemLogoutShowsTheAlert() {
        CallsWorld.signInWithPhone("1000");
        // The same call is made again after the switch has logged the device in, as the phone
        // system's logout.
        TelephonyServerSide.setHuntGroup(true, false);
        // The drawer reads the hunt group state once the phone service is connected (status 2001).
        TelephonyFeatureSet phone = JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
        CallsWorld.waitFor(() -> phone.getStatus() == 2001);
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        CallsWorld.idle();
        RecyclerView drawer = home.findViewById(R.id.drawer_recycler_view);
        ArrayList<View> rows = new ArrayList<>();
        // Each poll measures the drawer and lays it out explicitly, tall enough at 4000 px for all
        // rows to be bound, before searching them by text.
        CallsWorld.waitFor(() -> {
            drawer.measure(0, 0);
            drawer.layout(0, 0, 480, 4000);
            rows.clear();
            // The list is cleared on each poll, so repeated searches don't pile up matches.
            drawer.findViewsWithText(rows, home.getString(R.string.hunt_group_logged_out), View.FIND_VIEWS_WITH_TEXT);
            return !rows.isEmpty();
        });
        assertEquals("the hunt group row shows the state", 1, rows.size());
        View row = rows.get(0);
        // Climbs from the matching text view to the drawer's direct child, the row item that
        // handles the click.
        while (row.getParent() != drawer) {
            row = (View) row.getParent();
        }
        row.performClick();
        CallsWorld.idle();
        SwitchCompatView loginSwitch = home.findViewById(R.id.hunt_group_login_switch);
        assertEquals(View.VISIBLE, loginSwitch.getVisibility());
        assertFalse(loginSwitch.isChecked());

        loginSwitch.performClick();
        CallsWorld.idle();
        assertEquals(TelephonyDeviceHuntGroupState.LoggedIn,
                SFHelper.getTelephonyService().getSelectedDevice().getHuntGroupState());
        // The device's hunt group state is LoggedIn and the switch shows it.
        assertTrue(loginSwitch.isChecked());

        TelephonyServerSide.setHuntGroup(true, false);
        CallsWorld.idle();
        // The server-side logout turns the switch off without any user action.
        assertFalse(loginSwitch.isChecked());
        Intent started;
        // getNextStartedActivity hands out the started intents one at a time, so the loop skips
        // others until it reaches the alert's class. Null means they ran out without it.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !HuntGroupLoggedOutDialogActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("logged-out alert", started != null);
    }
}
