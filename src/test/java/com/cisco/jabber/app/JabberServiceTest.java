/*
 * Follows the user's presence from Available to Away: building HomeActivity2 starts JabberService,
 * the test runs that service itself, sends the activity to the background, then fires the
 * auto-away alarm that the background move scheduled. Presence is read through
 * ContactUtils.getCurrentContact, which relies on the client user set in setUp. tearDown resets
 * the session and the server-side state so later tests start clean.
 */
package com.cisco.jabber.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** B3: the keep-alive service, started with the home screen, turns on auto-away when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class JabberServiceTest {

    @Before
    public void setUp() throws Exception {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        ContactServerSide.setContactListLoaded(true);
        JabberLauncherTest.signIn("user@example.test", "secret");
        ContactServerSide.setClientUser("user@example.test", "User");
    }

    @After
    public void tearDown() {
        JcfServiceManager.getInstance().getSystemServiceManager().resetJabber();
        SystemServerSide.reset();
        ContactServerSide.reset();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goingToBackgroundSetsAwayWhenTheAutoAwayTimeIsUp() {
        ActivityController<HomeActivity2> controller = Robolectric.buildActivity(HomeActivity2.class).setup();
        idle();
        Intent started;
        // Robolectric only records started services, so the queue is searched for the
        // JabberService intent; intents without a component or for other services are skipped, and
        // an empty queue fails the test.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the keep-alive service was not started", started);
        } while (started.getComponent() == null
                || !JabberService.class.getName().equals(started.getComponent().getClassName()));
        // The recorded intent is replayed to create and start the service with flags 0 and start
        // id 1; presence must already be Available before the app goes to the background.
        ServiceController<JabberService> service = Robolectric.buildService(JabberService.class, started).create().startCommand(0, 1);
        assertEquals(PresenceState.Available, ContactUtils.getCurrentContact().getPresence().getState());

        controller.pause().stop();
        idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm autoAway = null;
        // Alarms are matched by the action of the intent saved in their PendingIntent; if several
        // match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "com.cisco.jabber.autoaway".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                autoAway = alarm;
            }
        }
        assertNotNull("no auto-away alarm", autoAway);
        // Firing the alarm delivers its intent at once, so no real time has to pass before
        // presence turns Away.
        alarms.fireAlarm(autoAway);
        idle();

        assertEquals(PresenceState.Away, ContactUtils.getCurrentContact().getPresence().getState());
        service.destroy();
    }
}
