/*
 * Robolectric tests that drive the voicemail list activity through the TelephonyServerSide,
 * SystemServerSide and CallsWorld helpers. Each test first seeds state (sign-in, voicemails, a
 * pilot number, a proximity sensor), then open() builds the screen, and clicks, long-presses,
 * popup picks and menu actions play the user's part. Results are read back through rows(), which
 * lays the RecyclerView out at a fixed size and lists the caller names it draws. The screen field
 * is the only state a test shares with tearDown, which closes the screen, stops the shared
 * VoicemailPlayer and resets TelephonyServerSide between tests. Every action is followed by
 * CallsWorld.idle() before its effects are read.
 */
package com.cisco.jabber.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.buddylist.ContactListFragmentTest;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.utils.DateTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * I1: the voicemail list screen, with today's dates; its "call voicemail" action dials the voicemail pilot;
 * voicemails deleted and restored through the long-press menu; the proximity sensor let go once the screen undims.
 */
@RunWith(RobolectricTestRunner.class)
public class VMListActivityTest {
    /**
     * Controller of the screen under test. It is null until open() runs, and a test that closes
     * the screen itself sets it back to null, so tearDown never destroys a screen twice.
     */
    private ActivityController<VMListActivity> screen;

    /** Opens the list screen; the test's end closes it, so no screen of one test listens in the next. */
    private VMListActivity open() {
        // setup() takes the activity through create, start and resume until it is visible, so each
        // test seeds its voicemails and settings before calling open().
        screen = Robolectric.buildActivity(VMListActivity.class).setup();
        CallsWorld.idle();
        return screen.get();
    }

    @After
    public void tearDown() {
        // Tests that never call open() leave screen null and skip this step.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // VoicemailPlayer is one shared instance, so playback started by one test would otherwise
        // still be running in the next.
        VoicemailPlayer.getInstance().stop();
        TelephonyServerSide.reset();
    }

    @Test
    public void listShowsTheVoicemailsAndTheUnreadFilterOnlyTheUnreadOne() {
        signInWithVoicemail();
        // The timestamp is millis × 1000, which is microseconds: 60_000_000 below is 60 seconds,
        // and now / 1000 in the time check turns it back into milliseconds for
        // DateTimeUtil.formatTime.
        long now = System.currentTimeMillis() * 1000L;
        String first = TelephonyServerSide.newVoicemail("Bob Ray", "2001", "bob@example.test", "Lunch",
                now - 60_000_000L, 5_000, new byte[] {1, 2});
        TelephonyServerSide.newVoicemail("Carol Day", "2002", "carol@example.test", "Report", now, 7_000,
                new byte[] {3, 4});
        // Marks the older voicemail as read, so it is the one the unread filter drops.
        TelephonyServerSide.voicemailReadElsewhere(first, true);

        VMListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.list_view);
        // Newest first: the voicemail stamped now comes before the one 60 seconds older.
        assertEquals("[Carol Day, Bob Ray]", rows(list));
        // Arrived today: the row shows only the time of day, beside the caller, within the list's height.
        View row = list.getChildAt(0);
        assertEquals(DateTimeUtil.formatTime(activity, now / 1000L),
                ((TextView) row.findViewById(R.id.vm_txt_arrivaltime)).getText().toString());
        // A width above zero shows that the row layout left room for both the caller name and the
        // time.
        assertTrue(row.findViewById(R.id.vm_txt_callername).getWidth() > 0);
        assertTrue(row.findViewById(R.id.vm_txt_arrivaltime).getWidth() > 0);
        assertTrue(row.getHeight() < list.getHeight());

        // Position 1 of the filter popup is the unread filter, as the label check below confirms.
        pickFilter(activity, 1);

        assertEquals(activity.getString(R.string.vvm_unread),
                ((TextView) activity.findViewById(R.id.filter_text_view)).getText().toString());
        assertEquals("[Carol Day]", rows(activity.findViewById(R.id.list_view)));
    }

    @Test
    public void deletedVoicemailsAreRestoredThroughTheLongPressMenu() {
        signInWithVoicemail();
        long now = System.currentTimeMillis() * 1000L;
        TelephonyServerSide.newVoicemail("Erin Moss", "2004", "erin@example.test", "Budget", now - 1_000_000L, 3_000,
                new byte[] {5});
        TelephonyServerSide.newVoicemail("Farid Nour", "2005", "farid@example.test", "Demo", now, 6_000,
                new byte[] {6});
        VMListActivity activity = open();
        // Deleting every row leaves the default list empty.
        selectAllAndPick(activity, R.id.vm_actionmode_list_delete);
        assertEquals("[]", rows(activity.findViewById(R.id.list_view)));

        // The deleted voicemails show under the filter at position 3, still newest first.
        pickFilter(activity, 3);
        assertEquals("[Farid Nour, Erin Moss]", rows(activity.findViewById(R.id.list_view)));
        selectAllAndPick(activity, R.id.vm_actionmode_trashlist_restore);

        // Restoring takes them out of that list; they show again under filter 0.
        assertEquals("[]", rows(activity.findViewById(R.id.list_view)));
        pickFilter(activity, 0);
        assertEquals("[Farid Nour, Erin Moss]", rows(activity.findViewById(R.id.list_view)));
    }

    @Test
    public void callVoicemailDialsThePilotNumber() {
        // Unlike the other tests, this one never sets Voicemail_Enabled; the call action must work
        // without it.
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.setVoicemailPilot("8000");
        VMListActivity activity = open();

        // Picking the item must start exactly one local call, whose remote number is the pilot
        // 8000.
        shadowOf(activity).clickMenuItem(R.id.menu_call_vm);
        CallsWorld.idle();

        TelephonyConversationVector calls = SFHelper.getTelephonyService().getLocalConversations();
        assertEquals(1, calls.size());
        assertEquals("8000", calls.get(0).getRemoteParticipants().get(0).getTranslatedNumber());
    }

    @Test
    public void proximitySensorStopsWhenTheScreenUndimsAfterTheListWasClosed() {
        signInWithVoicemail();
        TelephonyServerSide.newVoicemail("Gail Hart", "2006", "gail@example.test", "Plans",
                System.currentTimeMillis() * 1000L, 4_000, new byte[] {7, 8});
        // Every media source reports 4,000 ms of length and no preparation delay, so the seeded
        // voicemail can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4_000, 0));
        // The phone's proximity sensor: anything under 5 cm is near.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(proximity);
        VMListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.list_view);
        // Rows exist only once the list is laid out. Row 0 is the single seeded voicemail, and a
        // click on its action flipper starts playback.
        layout(list);
        list.getChildAt(0).findViewById(R.id.vm_actionFlipper).performClick();
        CallsWorld.idle();
        assertTrue(VoicemailPlayer.getInstance().isPlaying());

        // The phone goes to the ear: the screen dims; then the list is closed while it is dark.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        // A reading of 0 is under the 5 cm range, so the screen dims to brightness 0.1.
        CallsWorld.idle();
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The screen is destroyed while the phone is still near. The assert below requires the
        // sensor listener to outlive it, so the later undim can still be seen.
        screen.pause().stop().destroy();
        // Cleared so that tearDown does not destroy this screen a second time.
        screen = null;
        CallsWorld.idle();
        assertFalse(sensors.getListeners().isEmpty());

        // Away from the ear: the screen comes back and nothing is left to read the sensor for.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        // A reading of 5 equals the maximum range rather than being under it, so it counts as far.
        // Brightness returns to the window default and no listener is left.
        CallsWorld.idle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals("[]", sensors.getListeners().toString());
    }

    private static void signInWithVoicemail() {
        // The Voicemail_Enabled setting is set before signing in with phone 1000, and voicemail
        // registration is then made to succeed with NoError.
        SystemServerSide.setServerConfig("Voicemail_Enabled", "true");
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.voicemailRegisterResult(VoicemailError.NoError);
    }

    /** Picks the filter at the given position of the filter popup. */
    private static void pickFilter(VMListActivity activity, int position) {
        // The click opens the filter popup; the shadow application's latest popup window is that
        // popup.
        activity.findViewById(R.id.filter_container_layout).performClick();
        RecyclerView filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list);
        layout(filters);
        // findViewHolderForAdapterPosition gives null for a position that has no laid-out view, so
        // an out-of-range position ends in a NullPointerException here.
        filters.findViewHolderForAdapterPosition(position).itemView.performClick();
        CallsWorld.idle();
    }

    /** Long-presses the first row, taps the others into the selection and picks the item of the screen's contextual bar. */
    private static void selectAllAndPick(VMListActivity activity, int item) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        layout(list);
        // The list needs at least one row; on an empty list getChildAt(0) is null.
        list.getChildAt(0).performLongClick();
        CallsWorld.idle();
        layout(list);
        // The loop starts at 1 because the long press already selected row 0; with a single row it
        // does nothing.
        for (int i = 1; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        // The item is triggered through the menu of the contextual bar's action menu, not by
        // clicking a view.
        ContactListFragmentTest.actionMenu(activity.findViewById(androidx.appcompat.R.id.action_context_bar)).getMenu()
                .performIdentifierAction(item, 0);
        CallsWorld.idle();
    }

    private static void layout(View view) {
        // The view is exactly 480 px wide and at most 1600 px high. Rows that don't fit in 1600 px
        // get no view, so rows() and the child loops see only the rows that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    /** The caller names of the rows the list draws. */
    private static String rows(RecyclerView list) {
        layout(list);
        // The output is built like List.toString: "[]" for no rows, "[a, b]" for two.
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.vm_txt_callername);
            names.append(i > 0 ? ", " : "").append(name.getText());
        }
        return names.append("]").toString();
    }
}
