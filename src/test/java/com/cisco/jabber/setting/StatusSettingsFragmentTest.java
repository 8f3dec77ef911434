/*
 * Robolectric test for the automatic sign-out choice on the status settings screen. setUp signs in
 * through SignedInUser and opens the status settings screen; choose finds the automatic sign-out
 * row by title, opens its dialog and picks a label. The test then compares the row's summary with
 * the label and the timeout read from the settings delegate.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** K4: the automatic sign-out choice shown is the time after which the session ends. */
@RunWith(RobolectricTestRunner.class)
public class StatusSettingsFragmentTest {

    /**
     * Set in setUp and read by choose, so choose works only after setUp has run.
     */
    private Activity screen;

    @Before
    public void setUp() {
        SignedInUser.signIn();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.status_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        // The list is looked up later by choose, so its presence is awaited here.
        waitFor(() -> screen.findViewById(R.id.settings_status_lv) != null);
    }

    /** Taps the automatic sign-out row, picks the choice with this label, returns the row. */
    private View choose(String label) {
        ViewGroup rows = screen.findViewById(R.id.settings_status_lv);
        View row = null;
        // All rows are scanned and the last match wins; if no title matches, row stays null and
        // the click below throws NullPointerException.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(androidx.loader.R.id.title);
            if (screen.getString(R.string.automatic_sign_out_title).equals(title.getText().toString())) {
                row = rows.getChildAt(i);
            }
        }
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] labels = screen.getResources().getStringArray(R.array.auto_sign_out_time_list);
        // The index is the label's position in auto_sign_out_time_list, so this relies on the
        // dialog listing the choices in that array's order.
        shadowOf(dialog.getListView()).performItemClick(java.util.Arrays.asList(labels).indexOf(label));
        return row;
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void neverKeepsTheSessionAndOneHourEndsItAfterAnHour() {
        SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

        View row = choose("Never");
        assertEquals("Never", summary(row));
        // "Never" is accepted as any value of zero or below, not one exact number.
        assertTrue(settings.getForceLogoutTimeoutMillis() <= 0);

        // The returned row is not reused; the same row object found the first time is checked
        // again below.
        choose("1 hour");
        assertEquals("1 hour", summary(row));
        // One hour is 60 * 60 * 1000 = 3,600,000 milliseconds.
        assertEquals(60 * 60 * 1000L, settings.getForceLogoutTimeoutMillis());
    }
}
