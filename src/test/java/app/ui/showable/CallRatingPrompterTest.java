/*
 * Places a call from the keypad and has the remote side answer. setUp builds the call screen from
 * the intent the app launched. talkAMinuteAndHangUp advances the clock a minute, presses end and
 * returns the names of the activities opened afterwards. setUp also sets a device CPU score and
 * registers a store activity with an https view filter, so a rating link has an activity to open.
 * One test expects the rating activity after a plain call; the other turns video on and reports
 * media statistics first, then expects none. startedActivities drains the app's started-activity
 * queue, so each read sees only newer intents.
 */
package app.ui.showable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.telephony.call.KeypadActivity;
import com.cisco.jabber.telephony.call.RateAppActivity;
import com.cisco.jabber.telephony.call.callinprogress.CallInProgressActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G10: after a call of more than 30 seconds on a fast enough device the app asks to be rated; a call with high
 * video packet loss does not ask.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRatingPrompterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String conversationId;
    private CallInProgressActivity screen;

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
        // The score is set before the call; tearDown puts -1 back, so the value does not carry
        // into other tests.
        TelephonyServerSide.setDeviceCPUScore(80);
        // The device has the store that the rating opens.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("https");
        details.addDataAuthority("play.google.com", null);
        // The activity is added before its filter, since the filter is attached to that component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, details);

        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        ((EditText) keypad.findViewById(R.id.keynum_input)).setText("2001");
        keypad.findViewById(R.id.call).performClick();
        CallsWorld.idle();
        // The call just dialled is the only local conversation, so index 0 is its id.
        conversationId = SFHelper.getTelephonyService().getLocalConversations().get(0).getConversationId();
        TelephonyServerSide.remoteAnswers(conversationId);
        CallsWorld.idle();
        // Reading through startedActivities empties the queue here, so the later read after the
        // hang-up sees only the screens opened by ending the call; get fails if no call screen was
        // launched.
        Intent callScreen = startedActivities().stream()
                .filter(i -> CallInProgressActivity.class.getName().equals(i.getComponent().getClassName()))
                .findFirst().get();
        screen = Robolectric.buildActivity(CallInProgressActivity.class, callScreen).setup().get();
    }

    @After
    public void tearDown() {
        TelephonyServerSide.setDeviceCPUScore(-1);
    }

    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // The loop stops at the first null, after removing every recorded intent from the queue.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            started.add(i);
        }
        return started;
    }

    /** A minute of talk, then the user ends the call on the call screen; the screens the app opens then. */
    private List<String> talkAMinuteAndHangUp() {
        // idleFor moves the looper clock forward sixty seconds and runs the delayed tasks due in
        // that time, which puts the call past the thirty-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ArrayList<View> end = new ArrayList<>();
        // The end control is matched on its content description, not its visible text.
        screen.getWindow().getDecorView().findViewsWithText(end, screen.getString(R.string.call_control_end),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        end.get(0).performClick();
        CallsWorld.idle();
        List<String> opened = new ArrayList<>();
        for (Intent i : startedActivities()) {
            // Intents with no component, such as implicit views, are recorded by toString, so they
            // still appear in the result.
            opened.add(i.getComponent() != null ? i.getComponent().getClassName() : i.toString());
        }
        return opened;
    }

    @Test
    public void theEndOfALongCallAsksForARating() {
        assertTrue(talkAMinuteAndHangUp().contains(RateAppActivity.class.getName()));
    }

    @Test
    public void highVideoPacketLossOnTheCallAsksForNone() {
        ArrayList<View> video = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(video, screen.getString(R.string.call_control_video),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Video is turned on before the statistics are reported, so the report applies to a video
        // call.
        video.get(0).performClick();
        CallsWorld.idle();
        // The statistics are reported during the call, before the minute passes, so they count
        // toward whether this call is rated.
        TelephonyServerSide.reportMediaStatistics(conversationId, true, true, "H264", 512 * 1024, 900, 12f, 20, 0);
        CallsWorld.idle();

        assertFalse(talkAMinuteAndHangUp().contains(RateAppActivity.class.getName()));
    }
}
