package com.cisco.jabber.telephony.call.callinprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallMidActivity;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.telephony.call.ExternalCallActivity;
import com.cisco.jabber.telephony.call.statistics.CallStatisticActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

/**
 * G4: the in-call controls of the call screen act on the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInProgressActivityTest {

    /**
     * The answered call that every test starts from; tests that build another screen keep this id
     * pointing at the first call.
     */
    private String conversationId;
    /**
     * tearDown destroys whatever this controller holds last, so a test that builds a new screen
     * must store it here.
     */
    private ActivityController<CallInProgressActivity> screen;
    private CallInProgressActivity activity;

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall("2001");
        CallsWorld.idle();
        // The new call is the only conversation, so index 0 is its id.
        conversationId = SFHelper.getTelephonyService().getLocalConversations().get(0).getConversationId();
        TelephonyServerSide.remoteAnswers(conversationId);
        CallsWorld.idle();
        // The screen learns which call to show from the CONVERSATION_ID extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallInProgressActivity.class)
                .putExtra("CONVERSATION_ID", conversationId);
        screen = Robolectric.buildActivity(CallInProgressActivity.class, intent).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    /**
     * Requiring exactly one match fails the test when a label is missing or shared by two views.
     * It also makes a lookup without a click an assertion that the label is present.
     */
    private View control(int descriptionResId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(descriptionResId),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void muteThenEndActOnTheCall() {
        control(R.string.mute).performClick();
        CallsWorld.idle();
        TelephonyConversation call = SFHelper.getTelephonyService().getConversationbyId(conversationId);
        assertTrue(call.getIsAudioMuted());
        // After muting, the same button carries the unmute description; control asserts that it
        // exists.
        control(R.string.unmute);

        control(R.string.call_control_video).performClick();
        CallsWorld.idle();
        assertTrue("an audio call becomes a video call", call.getUseVideo());

        control(R.string.call_control_end).performClick();
        CallsWorld.idle();
        // Ending the call removes the conversation, so looking it up by id gives null.
        assertNull(SFHelper.getTelephonyService().getConversationbyId(conversationId));
    }

    @Test
    public void screenOfAnEndedCallRestoredDuringTheNextCallCloses() {
        // A second screen for the same call goes through pause, stop and save while the call still
        // exists, which captures the state a restore would bring back.
        Bundle saved = new Bundle();
        Robolectric.buildActivity(CallInProgressActivity.class, activity.getIntent()).setup()
                .pause().stop().saveInstanceState(saved).destroy();
        // The saved call ends and a different call starts, so a live call exists, but not the one
        // the saved state names.
        TelephonyServerSide.remoteHangsUp(conversationId);
        CallsWorld.idle();
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall("3003");
        CallsWorld.idle();

        ActivityController<CallInProgressActivity> restored =
                Robolectric.buildActivity(CallInProgressActivity.class, activity.getIntent()).setup(saved);
        // Restored from that state, the screen finishes itself instead of showing the other call.
        assertTrue(restored.get().isFinishing());
        restored.destroy();
    }

    /** A view of an open popup window (the call screen's menus are popups over it). */
    private static View popupView(int id) {
        // Popups are not views of the activity's window, so the root views of every attached
        // window are read from WindowManagerGlobal through reflection.
        Object windows = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(CallInProgressActivityTest.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> roots = ReflectionHelpers.getField(windows, "mViews");
        // Searching from the end of the list looks at the most recently added windows first, so
        // the latest open popup wins over older windows that hold the same id.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no open popup holds the view");
    }

    @Test
    public void speakerFromTheAudioButtonThenHoldAndResume() {
        control(R.string.menu_audio_devices).performClick();
        CallsWorld.idle();
        ListPopupWindow devices = ShadowListPopupWindow.getLatestListPopupWindow();
        // Position 1 of the audio device list is the entry that turns the speakerphone on, as the
        // assertion below checks.
        devices.performItemClick(1);
        CallsWorld.idle();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        popupView(R.id.call_more_item_hold).performClick();
        CallsWorld.idle();
        // The conversation object read here also reflects later state changes, so the resume check
        // reuses it.
        TelephonyConversation call = SFHelper.getTelephonyService().getConversationbyId(conversationId);
        assertEquals(VoiceCallState.Hold, call.getCallState());
        // On hold the screen shows a resume control, which brings the call back to connected.
        activity.findViewById(R.id.call_resume).performClick();
        CallsWorld.idle();
        assertEquals(VoiceCallState.Connected, call.getCallState());
    }

    /** Picks a number on the screen that the more menu's item opens, or cancels it (number null). */
    private void pickFromMoreMenu(int itemId, String number) {
        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        popupView(itemId).performClick();
        CallsWorld.idle();
        // The menu item starts CallMidActivity for a result; the started intent is kept so the
        // result can be delivered back later.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CallMidActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the picker is built from
        // that intent here.
        CallMidActivity mid = Robolectric.buildActivity(CallMidActivity.class, pick.intent).setup().get();
        CallsWorld.idle();
        if (number != null) {
            ((EditText) mid.findViewById(R.id.search_edittext)).setText(number);
            CallsWorld.idle();
            // The typed number becomes a search row, and a click on it picks the number; the wait
            // keeps the call launcher's double-tap guard from dropping that click.
            waitOutDoubleTapGuard();
            mid.findViewById(R.id.search_uri_item_layout).performClick();
        } else {
            // Finishing without setting a result leaves the picker's result code at
            // RESULT_CANCELED, which the call screen receives as a cancel.
            mid.finish();
        }
        assertTrue(mid.isFinishing());
        // The call screen acts on the pick only once it gets the picker's result code and data
        // here.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(mid).getResultCode(), shadowOf(mid).getResultIntent());
        CallsWorld.idle();
    }

    /** A person takes longer between two calls than the call launcher's guard against a double tap (500 ms). */
    private static void waitOutDoubleTapGuard() {
        try {
            // Real time passes here, not just the looper clock; an interrupt keeps the flag set
            // and cuts the wait short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void transferHandsTheCallToThePickedNumber() {
        pickFromMoreMenu(R.id.call_more_item_transfer, "2002");
        // A completed transfer hands the call away, so its conversation no longer exists locally.
        assertNull(SFHelper.getTelephonyService().getConversationbyId(conversationId));
    }

    @Test
    public void numberCalledElsewhereGoesInAsTonesCancelledTransferNothingConferenceInASecondCall() {
        // The call from setUp was started only just before, so the guard is waited out before the
        // outside call request.
        waitOutDoubleTapGuard();
        // A tel: call request from outside the app while a call is up: the digits 4321 go into the
        // live call as tones, and no second conversation appears.
        Robolectric.buildActivity(ExternalCallActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:4321")))
                .setup();
        CallsWorld.idle();
        assertEquals("4321", TelephonyServerSide.dtmfReceived(conversationId));
        assertEquals(1, SFHelper.getTelephonyService().getLocalConversations().size());

        // Cancelling the transfer picker changes nothing, and the one call remains.
        pickFromMoreMenu(R.id.call_more_item_transfer, null);
        assertEquals(1, SFHelper.getTelephonyService().getLocalConversations().size());

        // A conference pick places a second call to 3003 and puts the first one on hold; the new
        // call is second in the list.
        pickFromMoreMenu(R.id.call_more_item_conference, "3003");
        TelephonyConversation first = SFHelper.getTelephonyService().getConversationbyId(conversationId);
        assertEquals(VoiceCallState.Hold, first.getCallState());
        assertEquals(2, SFHelper.getTelephonyService().getLocalConversations().size());
        assertEquals("3003", SFHelper.getTelephonyService().getLocalConversations().get(1)
                .getRemoteParticipants().get(0).getTranslatedNumber());
    }

    @Test
    public void sendToMobileGivesUpAfterThirtySecondsEvenIfTheUserLeftMeanwhile() {
        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        // Send to mobile asks for confirmation first; the positive button starts the attempt,
        // which shows a progress dialog.
        popupView(R.id.call_more_item_send2mobile).performClick();
        CallsWorld.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallsWorld.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The user switches to another app for a moment and comes back to the same screen.
        screen.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        // Advancing the main looper's clock by 30 s runs the timeout, and the progress dialog must
        // be gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertFalse(progress.isShowing());
    }

    @Test
    public void statisticsShowTheFiguresMeasuredOnTheCall() {
        // Figures measured on the call: codec opus, a bitrate of 64 × 1024 = 65536 that the screen
        // should show as 64 kbps, 500 shown as it is, and 12 shown as 12 ms. The 1.5 and the last
        // 0 are not checked.
        TelephonyServerSide.reportMediaStatistics(conversationId, false, true, "opus", 64 * 1024, 500, 1.5f, 12, 0);
        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        popupView(R.id.call_more_item_call_statistic).performClick();
        // The statistics screen's start is read from the application's record of started
        // activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallStatisticActivity.class.getName(), intent.getComponent().getClassName());
        CallStatisticActivity statistics = Robolectric.buildActivity(CallStatisticActivity.class, intent).setup().get();
        CallsWorld.idle();
        View screen = statistics.getWindow().getDecorView();
        // An exact 480 by 1600 layout makes the screen create any views that only appear during
        // layout, before the text search runs.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1600);
        // Each figure must appear in the text of some view, and the figure itself is the failure
        // message.
        for (String figure : new String[] {"opus", "64 kbps", "500", "12 ms"}) {
            ArrayList<View> found = new ArrayList<>();
            screen.findViewsWithText(found, figure, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(figure, !found.isEmpty());
        }
    }

    /** The first view under root that shows the text. */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !found.isEmpty());
        return found.get(0);
    }

    @Test
    public void hostMutesAParticipantLocksAndRecords() {
        // A second answered call, to 3003, gives the merge something to join with the first call.
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall("3003");
        CallsWorld.idle();
        String secondId = SFHelper.getTelephonyService().getLocalConversations().get(1).getConversationId();
        TelephonyServerSide.remoteAnswers(secondId);
        CallsWorld.idle();
        // The screen is rebuilt for the second call and stored in the field, so tearDown destroys
        // this one.
        screen.destroy();
        screen = Robolectric.buildActivity(CallInProgressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallInProgressActivity.class)
                        .putExtra("CONVERSATION_ID", secondId)).setup();
        activity = screen.get();
        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        // Merge asks for confirmation; after the positive button, the hosted conference is the
        // first local conversation.
        popupView(R.id.call_more_item_merge).performClick();
        CallsWorld.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CallsWorld.idle();
        String hostedId = SFHelper.getTelephonyService().getLocalConversations().get(0).getConversationId();

        // The more menu is opened again before each item, first for the lock and then for
        // recording.
        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        popupView(R.id.lock_text).performClick();
        CallsWorld.idle();
        control(R.string.call_progress_more).performClick();
        CallsWorld.idle();
        popupView(R.id.recording_text).performClick();
        CallsWorld.idle();
        // Both settings are checked at the conference fake, not on the screen.
        assertTrue("locked at the conference server", TelephonyServerSide.isRoomLocked(hostedId));
        assertTrue("recorded at the conference server", TelephonyServerSide.isRecording(hostedId));

        // The participant list opens from an action bar menu item.
        shadowOf(activity).clickMenuItem(R.id.actionbar_participant_list);
        CallsWorld.idle();
        View list = activity.findViewById(R.id.participant_list);
        // This local screen is the decor view and hides the controller field of the same name.
        // Laying it out at 480 by 1600 creates the list's rows, so their texts can be found.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1600);
        withText(list, "2001");
        View row = withText(list, "3003");
        // The text match is a view inside a row; climbing parents up to the list's direct child
        // reaches the row that takes the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        CallsWorld.idle();
        // The row's dialog offers a mute action, which is found by its text.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.mute)).performClick();
        CallsWorld.idle();

        TelephonyConversation hosted = SFHelper.getTelephonyService().getConversationbyId(hostedId);
        // Counts the muted participants of the hosted call: exactly one, and it must be 3003, so
        // 2001 stays unmuted.
        int muted = 0;
        for (int i = 0; i < hosted.getRemoteParticipants().size(); i++) {
            if (hosted.getRemoteParticipants().get(i).getAudioMuted()) {
                muted++;
                assertEquals("3003", hosted.getRemoteParticipants().get(i).getTranslatedNumber());
            }
        }
        assertEquals(1, muted);
    }
}
