/*
 * Follows a call pickup from the server fake's ringing event to the posted notification, the
 * screen its content intent opens, and the pickup button. It checks the titles and the button
 * label, and finally that a local call with the ringing number exists. The notification is read
 * from the shadow notification manager by a fixed id. The screen is built from the intent saved in
 * the notification's pending intent, rather than by sending that intent.
 */
package com.cisco.jabber.telephony.call.callpickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G8: a call rings in the user's pickup group, the notification opens the pickup screen, and the user picks it up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPickupActivityTest {

    @Test
    public void notificationOpensThePickupScreenAndPicksUpTheCall() {
        CallsWorld.signInWithPhone("1000");
        // The pickup settings are in place before the ringing event, and the looper drain that
        // follows delivers it.
        TelephonyServerSide.setCallPickup(true, true, true, false);
        TelephonyServerSide.pickupCallRinging("", "2004", "Dan Far");
        CallsWorld.idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The pickup notification is looked up under id 1028; null means nothing was posted under
        // that id.
        Notification notification = shadowOf(manager).getNotification(1028);
        assertNotNull("pickup notification", notification);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.call_pickup_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent of the content pending intent is the one a tap would start, so the
        // screen is built from it directly.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        CallPickupActivity activity = Robolectric.buildActivity(CallPickupActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.call_pickup_title),
                ((Toolbar) activity.findViewById(R.id.call_pickup_toolbar)).getTitle().toString());
        Button pickup = activity.findViewById(R.id.call_pickup_button);
        assertEquals(app.getString(R.string.call_pickup_notification_pickup), pickup.getText().toString());

        // Picking up makes the ringing call local, with 2004 as its far end.
        pickup.performClick();
        CallsWorld.idle();
        assertEquals("2004", SFHelper.getTelephonyService().getLocalConversations().get(0)
                .getRemoteParticipants().get(0).getTranslatedNumber());
    }
}
