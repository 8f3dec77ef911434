package com.cisco.jabber.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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

/**
 * I1: the voicemail list screen, with today's dates; its "call voicemail" action dials the voicemail pilot;
 * voicemails deleted and restored through the long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VMListActivityTest {

    @After
    public void tearDown() {
        TelephonyServerSide.reset();
    }

    @Test
    public void listShowsTheVoicemailsAndTheUnreadFilterOnlyTheUnreadOne() {
        signInWithVoicemail();
        long now = System.currentTimeMillis() * 1000L;
        String first = TelephonyServerSide.newVoicemail("Bob Ray", "2001", "bob@example.test", "Lunch",
                now - 60_000_000L, 5_000, new byte[] {1, 2});
        TelephonyServerSide.newVoicemail("Carol Day", "2002", "carol@example.test", "Report", now, 7_000,
                new byte[] {3, 4});
        TelephonyServerSide.voicemailReadElsewhere(first, true);

        VMListActivity activity = Robolectric.buildActivity(VMListActivity.class).setup().get();
        CallsWorld.idle();
        RecyclerView list = activity.findViewById(R.id.list_view);
        assertEquals("[Carol Day, Bob Ray]", rows(list));
        // Arrived today: the row shows only the time of day, beside the caller, within the list's height.
        View row = list.getChildAt(0);
        assertEquals(DateTimeUtil.formatTime(activity, now / 1000L),
                ((TextView) row.findViewById(R.id.vm_txt_arrivaltime)).getText().toString());
        assertTrue(row.findViewById(R.id.vm_txt_callername).getWidth() > 0);
        assertTrue(row.findViewById(R.id.vm_txt_arrivaltime).getWidth() > 0);
        assertTrue(row.getHeight() < list.getHeight());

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
        VMListActivity activity = Robolectric.buildActivity(VMListActivity.class).setup().get();
        CallsWorld.idle();
        selectAllAndPick(activity, R.id.vm_actionmode_list_delete);
        assertEquals("[]", rows(activity.findViewById(R.id.list_view)));

        pickFilter(activity, 3);
        assertEquals("[Farid Nour, Erin Moss]", rows(activity.findViewById(R.id.list_view)));
        selectAllAndPick(activity, R.id.vm_actionmode_trashlist_restore);

        assertEquals("[]", rows(activity.findViewById(R.id.list_view)));
        pickFilter(activity, 0);
        assertEquals("[Farid Nour, Erin Moss]", rows(activity.findViewById(R.id.list_view)));
    }

    @Test
    public void callVoicemailDialsThePilotNumber() {
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.setVoicemailPilot("8000");
        VMListActivity activity = Robolectric.buildActivity(VMListActivity.class).setup().get();
        CallsWorld.idle();

        shadowOf(activity).clickMenuItem(R.id.menu_call_vm);
        CallsWorld.idle();

        TelephonyConversationVector calls = SFHelper.getTelephonyService().getLocalConversations();
        assertEquals(1, calls.size());
        assertEquals("8000", calls.get(0).getRemoteParticipants().get(0).getTranslatedNumber());
    }

    private static void signInWithVoicemail() {
        SystemServerSide.setServerConfig("Voicemail_Enabled", "true");
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.voicemailRegisterResult(VoicemailError.NoError);
    }

    /** Picks the filter at the given position of the filter popup. */
    private static void pickFilter(VMListActivity activity, int position) {
        activity.findViewById(R.id.filter_container_layout).performClick();
        RecyclerView filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list);
        layout(filters);
        filters.findViewHolderForAdapterPosition(position).itemView.performClick();
        CallsWorld.idle();
    }

    /** Long-presses the first row, taps the others into the selection and picks the item of the screen's contextual bar. */
    private static void selectAllAndPick(VMListActivity activity, int item) {
        RecyclerView list = activity.findViewById(R.id.list_view);
        layout(list);
        list.getChildAt(0).performLongClick();
        CallsWorld.idle();
        layout(list);
        for (int i = 1; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        ContactListFragmentTest.actionMenu(activity.findViewById(androidx.appcompat.R.id.action_context_bar)).getMenu()
                .performIdentifierAction(item, 0);
        CallsWorld.idle();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    /** The caller names of the rows the list draws. */
    private static String rows(RecyclerView list) {
        layout(list);
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.vm_txt_callername);
            names.append(i > 0 ? ", " : "").append(name.getText());
        }
        return names.append("]").toString();
    }
}
