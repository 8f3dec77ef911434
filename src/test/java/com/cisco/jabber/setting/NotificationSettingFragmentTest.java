/*
 * Exercises the room notification switch on the notification settings screen against the IM
 * conversation service's global room mute flag. openSwitch starts the screen by SettingId, waits
 * for the switch and checks that it is visible. The switch shows checked when rooms are not muted.
 * setRoomLimits on the contact server side decides whether the server accepts a mute change, and
 * tearDown puts back the accepting setting.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.widget.SwitchCompatView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** K4: the room notification switch mutes or unmutes all rooms on the server; a refusal is shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingFragmentTest {

    @Before
    public void setUp() {
        SignedInUser.signIn();
    }

    @After
    public void tearDown() {
        // Restores the limits with the last flag true, the value the refusal test sets to false.
        ContactServerSide.setRoomLimits(0, true, true);
    }

    private SwitchCompatView openSwitch() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.notification_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        waitFor(() -> screen.findViewById(R.id.settings_show_pchat_notification) != null);
        SwitchCompatView roomSwitch = screen.findViewById(R.id.settings_show_pchat_notification);
        assertEquals(View.VISIBLE, roomSwitch.getVisibility());
        return roomSwitch;
    }

    @Test
    public void turningRoomNotificationsOffMutesAllRooms() {
        SwitchCompatView roomSwitch = openSwitch();
        boolean shown = roomSwitch.isChecked();
        // Checked means notifications are on, the inverse of the global muted flag.
        assertEquals(!SFHelper.getIMConversationService().getPChatGlobalMuted(), shown);

        roomSwitch.performClick();
        // The change reaches the flag asynchronously; the wait ends when muted equals the old
        // checked state, e.g. checked true before the click becomes muted true.
        waitFor(() -> SFHelper.getIMConversationService().getPChatGlobalMuted() == shown);

        assertEquals(shown, SFHelper.getIMConversationService().getPChatGlobalMuted());
        assertEquals(!shown, roomSwitch.isChecked());
    }

    @Test
    public void serverRefusingTheChangeRevertsTheSwitchAndWarns() {
        ContactServerSide.setRoomLimits(0, true, false);
        SwitchCompatView roomSwitch = openSwitch();
        boolean shown = roomSwitch.isChecked();

        roomSwitch.performClick();
        // A refusal is signalled by a toast, so the test waits for one rather than for the flag.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(shown, roomSwitch.isChecked());
        // After the refusal the muted flag is still the inverse of the shown state, so the
        // server-side value did not change.
        assertNotEquals(shown, SFHelper.getIMConversationService().getPChatGlobalMuted());
        assertEquals(roomSwitch.getContext().getString(R.string.pchat_global_mute_update_failure),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
