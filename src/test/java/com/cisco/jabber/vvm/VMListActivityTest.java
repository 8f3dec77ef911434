package com.cisco.jabber.vvm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailError;
import com.cisco.jabber.telephony.call.CallsWorld;
import com.cisco.jabber.utils.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * I1: the voicemail list screen, with today's dates; its "call voicemail" action dials the voicemail pilot.
 */
@RunWith(RobolectricTestRunner.class)
public class VMListActivityTest {

    @Test
    public void listShowsTheVoicemailsAndTheUnreadFilterOnlyTheUnreadOne() {
        SystemServerSide.setServerConfig("Voicemail_Enabled", "true");
        CallsWorld.signInWithPhone("1000");
        TelephonyServerSide.voicemailRegisterResult(VoicemailError.NoError);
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
        // Arrived today: the row shows only the time of day.
        assertEquals(DateTimeUtil.formatTime(activity, now / 1000L),
                ((TextView) list.getChildAt(0).findViewById(R.id.vm_txt_arrivaltime)).getText().toString());

        activity.findViewById(R.id.filter_container_layout).performClick();
        RecyclerView filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.list);
        layout(filters);
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        CallsWorld.idle();

        assertEquals(activity.getString(R.string.vvm_unread),
                ((TextView) activity.findViewById(R.id.filter_text_view)).getText().toString());
        assertEquals("[Carol Day]", rows(activity.findViewById(R.id.list_view)));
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
