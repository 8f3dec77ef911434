/*
 * Checks the status screen. Picking the third listed status sets Do Not Disturb and closes the
 * screen. Typing a custom status makes it the current custom presence and also closes the screen.
 * Each result is checked twice, in the presence service's current option and in the client user
 * held by the contact service, so one action must update both. A MAM user and a client user are
 * set before each test, and the contact server is reset after it.
 */
package com.cisco.jabber.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOption;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** B2: the user picks his own presence, or types a custom status, on the status screen. */
@RunWith(RobolectricTestRunner.class)
public class PresenceStatusActivityTest {

    @Before
    public void setUp() {
        // A lambda stands in for MAMUserInfo, so code asking for the managed user gets this fixed
        // address.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
    }

    @After
    public void tearDown() {
        // Reset after each test so the client user and presence set here do not carry over.
        ContactServerSide.reset();
    }

    @Test
    public void pickingAStatusMakesItMyPresenceAndClosesTheScreen() {
        ActivityController<PresenceStatusActivity> controller =
                Robolectric.buildActivity(PresenceStatusActivity.class).setup();
        // The main looper is idled after setup so work the screen posted has run before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        PresenceStatusActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.presence_status_list);
        // Exact specs give the list a fixed 1080 by 1920 size. Without layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Three statuses are offered, and position 2, the last, is the one expected to set
        // DoNotDisturb.
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PresenceState.DoNotDisturb,
                SFHelper.getPresenceService().getCurrentPresenceOption().getPresence().getState());
        assertEquals(PresenceState.DoNotDisturb,
                SFHelper.getContactService().getClientUser().getPresence().getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typingACustomStatusMakesItMyStatus() {
        PresenceStatusActivity activity = Robolectric.buildActivity(PresenceStatusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.presence_custom_status_input)).setText("In the lab");
        activity.findViewById(R.id.presence_custom_status_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PresenceOption current = SFHelper.getPresenceService().getCurrentPresenceOption();
        // getIsCustom marks a typed status as distinct from the listed ones.
        assertTrue(current.getIsCustom());
        assertEquals("In the lab", current.getPresence().getCustomMessage());
        assertEquals("In the lab", SFHelper.getContactService().getClientUser().getPresence().getCustomMessage());
        assertTrue(activity.isFinishing());
    }
}
