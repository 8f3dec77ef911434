/*
 * Covers the call forwarding screen: adding a number through its dialog, choosing voicemail when a
 * pilot is set, picking a configured mobile number, and the length rule of the dialog's save
 * button. Every test signs in with a phone line in setUp. tearDown clears the voicemail pilot and
 * forward numbers on TelephonyServerSide so they don't carry into the next test. The list is
 * reached the way a user does, through SettingsFragmentTest's helpers from the settings list.
 * Forwarding changes are awaited on the line delegate because they arrive asynchronously.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumber;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberType;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallForwardState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyLineDelegate;
import com.cisco.jabber.telephony.call.CallsWorld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * K2: a forwarding number added on the call forwarding screen, or voicemail, is set on the phone line; a number
 * forward shows on the settings list's row.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingFragmentTest {

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("5551000");
    }

    @After
    public void tearDown() {
        TelephonyServerSide.setVoicemailPilot("");
        TelephonyServerSide.setCallForwardNumbers(null);
    }

    /** From the drawer's Settings row, the settings list's Call forwarding row. */
    private ListView openForwardingList() {
        // The forwarding screen is opened from the settings list's row, and then awaited until its
        // list view exists.
        Activity screen = SettingsFragmentTest.openRow(SettingsFragmentTest.openSettingsList(), R.string.call_forwarding).get();
        waitFor(() -> screen.findViewById(R.id.call_forwarding_listview) != null);
        return screen.findViewById(R.id.call_forwarding_listview);
    }

    private AlertDialog openAddNumberDialog() {
        ListView list = openForwardingList();
        ListAdapter adapter = list.getAdapter();
        // the last row is the "add number" footer
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addedNumberBecomesTheLinesForwardTargetAndShowsOnTheSettingsRow() {
        AlertDialog dialog = openAddNumberDialog();
        ((EditText) dialog.findViewById(R.id.et_callfording_text)).setText("5559001");
        // Saving sets the line's forward state to Number with the typed number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TelephonyLineDelegate line = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        waitFor(() -> line.getCallForwardState() == TelephonyCallForwardState.Number);

        assertEquals(TelephonyCallForwardState.Number, line.getCallForwardState());
        assertEquals("5559001", line.getCallForwardNumber());
        // The settings list is opened again, so its row is rebuilt and its summary shows the
        // forward number.
        View row = SettingsFragmentTest.row(SettingsFragmentTest.openSettingsList(), R.string.call_forwarding);
        assertEquals("5559001", ((TextView) row.findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void withAVoicemailPilotTheVoicemailRowForwardsCallsThere() {
        // The pilot is set before the list opens, so the list is built with it.
        TelephonyServerSide.setVoicemailPilot("5559000");
        ListView list = openForwardingList();
        // the first row turns forwarding off, the second is voicemail
        TextView voicemailRow = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.call_forwarding_text);
        assertEquals(list.getContext().getString(R.string.call_forwarding_voicemail), voicemailRow.getText().toString());

        // Position 1 is clicked through the ListView's item click path, unlike the footer, which
        // is clicked as a view.
        shadowOf(list).performItemClick(1);
        TelephonyLineDelegate line = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        waitFor(() -> line.getCallForwardState() == TelephonyCallForwardState.Voicemail);
        assertEquals(TelephonyCallForwardState.Voicemail, line.getCallForwardState());
    }

    @Test
    public void tappingTheFirstOfTwoMobileNumbersForwardsToThatNumber() {
        PhoneNumberVector numbers = new PhoneNumberVector();
        numbers.add(new PhoneNumber(PhoneNumberType.Mobile, "5557001", false, false));
        numbers.add(new PhoneNumber(PhoneNumberType.Mobile, "5557002", false, false));
        TelephonyServerSide.setCallForwardNumbers(numbers);
        ListView list = openForwardingList();
        // A row's text is the mobile label, then ": ", then the number, for example "<label>:
        // 5557001".
        String first = list.getContext().getString(R.string.call_forwarding_mobile) + ": 5557001";
        // The first number's position is found by scanning, since other rows come before the
        // numbers.
        int position = 0;
        while (!first.equals(((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.call_forwarding_text)).getText().toString())) {
            position++;
        }

        shadowOf(list).performItemClick(position);
        TelephonyLineDelegate line = JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate();
        waitFor(() -> line.getCallForwardState() == TelephonyCallForwardState.Mobile);
        assertEquals("5557001", line.getCallForwardNumber());
    }

    @Test
    public void saveIsEnabledOnlyForOneToTwentyNineCharacters() {
        AlertDialog dialog = openAddNumberDialog();
        EditText number = dialog.findViewById(R.id.et_callfording_text);

        // Empty: disabled. 29 characters: enabled. 30 characters: disabled, so the limit is 29.
        // Three spaces: disabled, so whitespace alone does not count toward the one-character
        // minimum.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        number.setText("12345678901234567890123456789");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        number.setText("123456789012345678901234567890");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        number.setText("   ");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
