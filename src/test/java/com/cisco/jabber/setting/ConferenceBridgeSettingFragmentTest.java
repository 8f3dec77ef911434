/*
 * Drives the conference bridge setting through Robolectric with a signed-in phone user and bridge
 * conferencing switched on at the telephony server side, then reads the saved bridge values back
 * from the conversation service. One test reaches the bridge screen by tapping its row in the
 * hand-laid-out settings list. The other starts the child screen directly by setting id and saves
 * twice, to check that a second save with only a new number leaves the stored PINs as they were.
 * TelephonyServerSide is reset after every test so the capability does not carry over into the
 * next one.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.telephony.call.CallsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** K1: where the phone system offers bridge conferences, the settings list has the bridge row, which saves the bridge number. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBridgeSettingFragmentTest {

    @After
    public void tearDown() {
        TelephonyServerSide.reset();
    }

    /**
     * Scans only the list's currently attached children, so the list must be measured and laid out
     * first. Returns the first child whose title view's text equals the title exactly, or null
     * when none does, which the caller turns into an assertion failure.
     */
    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(androidx.loader.R.id.title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bridgeNumberIsSavedFromTheRowTheCapabilityShows() {
        CallsWorld.signInWithPhone("5551000");
        TelephonyServerSide.setBridgeConferencing(true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_list);
        String title = settings.getString(R.string.conference_bridge_setting_title);
        // A RecyclerView outside a window has no size, so it is measured and laid out at 480 by
        // 4000 pixels by hand; the tall height lets the rows be bound as children so rowTitled can
        // find the bridge row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = rowTitled(list, title);
        assertNotNull("no bridge row", row);

        row.performClick();
        // The row tap only records an intent on the settings activity's shadow; the child screen
        // is built from that recorded intent by hand.
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        // The form's views may appear after setup, so the test waits until the username field
        // exists before typing into it.
        waitFor(() -> screen.findViewById(R.id.setting_account_username) != null);
        ((EditText) screen.findViewById(R.id.setting_account_username)).setText("5558800");
        screen.findViewById(R.id.setting_account_btn).performClick();

        assertEquals("5558800", SFHelper.getConversationService().getUserBridgeUri());
    }

    @Test
    public void changingOnlyTheNumberKeepsTheSavedPins() {
        CallsWorld.signInWithPhone("5551000");
        TelephonyServerSide.setBridgeConferencing(true);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting the child screen from a bare Activity skips the settings list entirely; the
        // recorded intent carries the conference bridge setting id.
        SettingChildActivity.start(settings, SettingId.conference_bridge_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        waitFor(() -> screen.findViewById(R.id.setting_account_username) != null);
        ((EditText) screen.findViewById(R.id.setting_account_username)).setText("5558800");
        ((EditText) screen.findViewById(R.id.setting_account_password)).setText("1234");
        ((EditText) screen.findViewById(R.id.setting_account_server1)).setText("5678");
        // The first save stores number, host PIN and guest PIN together: the assertions below read
        // the password field back as the host PIN and server1 as the guest PIN.
        screen.findViewById(R.id.setting_account_btn).performClick();

        ((EditText) screen.findViewById(R.id.setting_account_username)).setText("5558801");
        // This second save changes only the username field and does not touch the PIN fields
        // again, so the assertions check that the saved PINs survive a number-only change.
        screen.findViewById(R.id.setting_account_btn).performClick();

        assertEquals("5558801", SFHelper.getConversationService().getUserBridgeUri());
        assertEquals("1234", SFHelper.getConversationService().getUserBridgeHostPIN());
        assertEquals("5678", SFHelper.getConversationService().getUserBridgeGuestPIN());
    }
}
