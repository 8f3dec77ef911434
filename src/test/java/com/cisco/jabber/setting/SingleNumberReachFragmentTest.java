/*
 * Robolectric test for the single number reach settings screen. A user with a phone number is
 * signed in, the telephony server side gets two remote destinations, one on and one off, and the
 * screen is opened the way the settings list opens it. The test reads each row's number and switch
 * state, clicks the second row and checks it turns on with the hint area hidden. The server side
 * is reset after each test so destinations never carry over.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.telephony.call.CallsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.widget.SwitchCompatView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** K2: the single number reach screen lists the user's two remote destinations and switches one on. */
@RunWith(RobolectricTestRunner.class)
public class SingleNumberReachFragmentTest {

    @After
    public void tearDown() {
        TelephonyServerSide.reset();
    }

    /**
     * position is a child index among the list's laid-out rows, not an adapter position; with two
     * rows both are on screen.
     */
    private static SwitchCompatView row(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.switcher);
    }

    @Test
    public void twoDestinationsAreListedAndOneIsSwitchedOn() {
        // Uses CallsWorld's sign-in with a phone number, whose waitFor is also the one imported
        // here.
        CallsWorld.signInWithPhone("5551000");
        // The boolean is the initial on/off state asserted below: 5552001 on, 5552002 off.
        TelephonyServerSide.addRemoteDestination("5552001", true);
        TelephonyServerSide.addRemoteDestination("5552002", false);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // start only asks the plain activity to launch the child screen; the intent is captured
        // and built by hand because Robolectric does not start it.
        SettingChildActivity.start(settings, SettingId.snr_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.call_snr_options_listview);
        // Rows are read only after the list is shown and both destinations are laid out.
        waitFor(() -> list.isShown() && list.getChildCount() == 2);

        assertEquals("5552001", ((TextView) row(list, 0).findViewById(androidx.loader.R.id.title)).getText().toString());
        assertTrue(row(list, 0).isChecked());
        assertEquals("5552002", ((TextView) row(list, 1).findViewById(androidx.loader.R.id.title)).getText().toString());
        assertFalse(row(list, 1).isChecked());

        shadowOf(list).performItemClick(1);
        // Waits for the second switch to report enabled before reading its checked state, taken as
        // the sign the click has been handled.
        waitFor(() -> row(list, 1).isEnabled());
        assertTrue(row(list, 1).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.snr_hint_area).getVisibility());
    }
}
