package com.cisco.jabber.telephony.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.HomeActivity2;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.CallType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServerSide;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * G1: placing a call from the keypad, opened from the Recents screen's dial button.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadActivityTest {

    @Before
    public void setUp() {
        CallsWorld.signInWithPhone("1000");
    }

    /** The way a user gets to the keypad: the dial button of the Recents screen. */
    private KeypadActivity openKeypadFromRecents() {
        Intent recents = new Intent(RuntimeEnvironment.getApplication(), HomeActivity2.class).putExtra("KEY_I_MENU", 13);
        // The home screen gets its full lifecycle and a drained looper before the click, so the
        // dial button is in place and wired up.
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class, recents).setup().get();
        CallsWorld.idle();
        home.findViewById(R.id.fab_dial).performClick();
        // The click only records a start request; the keypad is then built from that recorded
        // intent, so it receives whatever extras the home screen put in.
        Intent keypad = shadowOf(home).getNextStartedActivity();
        assertEquals(KeypadActivity.class.getName(), keypad.getComponent().getClassName());
        return Robolectric.buildActivity(KeypadActivity.class, keypad).setup().get();
    }

    @Test
    public void callButtonDialsTheTypedNumberAndClosesTheKeypad() {
        KeypadActivity activity = openKeypadFromRecents();
        EditText input = activity.findViewById(R.id.keynum_input);
        input.setText("2001");
        activity.findViewById(R.id.call).performClick();
        CallsWorld.idle();

        // Exactly one conversation shows that the press placed a single outgoing call, with the
        // typed digits as its number.
        TelephonyConversationVector calls = SFHelper.getTelephonyService().getLocalConversations();
        assertEquals(1, calls.size());
        TelephonyConversation call = calls.get(0);
        assertEquals(CallType.Placed, call.getCallType());
        assertEquals("2001", call.getRemoteParticipants().get(0).getTranslatedNumber());
        // The typed number is also kept as the previous keypad number, the value that the
        // empty-press case reads back.
        assertEquals("2001", JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate()
                .getPreviousKeypadNumber());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyPressRefillsTheLastDialedNumberWithoutDialing() {
        // Stores a number before the keypad opens, so that a press on an empty field has something
        // to refill.
        JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setPreviousKeypadNumber("3003");
        KeypadActivity activity = openKeypadFromRecents();
        activity.findViewById(R.id.call).performClick();
        CallsWorld.idle();

        // With an empty field the press only fills in 3003: no conversation is created and the
        // keypad stays open.
        assertEquals("3003", ((EditText) activity.findViewById(R.id.keynum_input)).getText().toString());
        assertEquals(0, SFHelper.getTelephonyService().getLocalConversations().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void invalidAddressIsRefusedWithAToast() {
        KeypadActivity activity = openKeypadFromRecents();
        ((EditText) activity.findViewById(R.id.keynum_input)).setText("20-01!");
        // The dash and the exclamation mark make this entry one that the keypad refuses.
        activity.findViewById(R.id.call).performClick();
        CallsWorld.idle();

        // The refusal shows up as a toast with the invalid-address string, and no call is placed.
        assertEquals(activity.getString(R.string.invalid_address_format),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(0, SFHelper.getTelephonyService().getLocalConversations().size());
    }

    @Test
    public void emergencyNumberGoesToTheNoticeInsteadOfDialing() {
        // The server side marks 911 as an emergency number before the keypad opens.
        TelephonyServerSide.setEmergencyNumbers("911");
        KeypadActivity activity = openKeypadFromRecents();
        ((EditText) activity.findViewById(R.id.keynum_input)).setText("911");
        activity.findViewById(R.id.call).performClick();
        CallsWorld.idle();

        // A dialog opens in place of a call, and no conversation exists.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, SFHelper.getTelephonyService().getLocalConversations().size());
    }
}
