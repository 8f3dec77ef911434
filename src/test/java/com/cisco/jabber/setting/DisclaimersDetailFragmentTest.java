/*
 * Walks the About screen's legal notice pages inside SettingChildActivity and checks which text
 * and which section views each page shows. A MAM user is registered before each test. The open
 * helper builds the child activity from an intent and drains the main looper, and click does the
 * same after each tap, so later lookups see the page the tap brought up. Screens are reached
 * either through SettingId.about_settings or by naming DisclaimersDetailFragment directly in an
 * intent with no other extras.
 */
package com.cisco.jabber.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** K5: the legal notice pages, from the About screen through the notices menu to the detail text. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimersDetailFragmentTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The MAM user info is a lambda returning a fixed test address, registered before any
        // activity is built.
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
    }

    private Activity open(Intent intent) {
        Activity activity = Robolectric.buildActivity(SettingChildActivity.class, intent).setup().get();
        // Idling the main looper runs the work posted during setup before any view is looked up;
        // without it the page may not be in place yet.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Activity openAbout() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.about_settings);
        Intent started = shadowOf(settings).getNextStartedActivity();
        return open(started);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no view with the id is found.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutNoticesEncryptionShowsTheEncryptionNotice() {
        Activity activity = openAbout();
        click(activity, R.id.settings_about_notices);
        click(activity, R.id.settings_disclaimers_encryption);

        assertEquals(app.getString(R.string.settings_disclaimers_strong_encryptio_notice),
                text(activity, R.id.settings_disclaimers_detail_text));
        // On the encryption notice the first section title is hidden, so only the detail text
        // carries the page.
        assertEquals(View.GONE, activity.findViewById(R.id.settings_disclaimers_title1).getVisibility());
    }

    @Test
    public void emergencyRowShowsTheEmergencyNotice() {
        Activity activity = openAbout();
        click(activity, R.id.settings_about_notices);
        click(activity, R.id.settings_disclaimers_emergency);

        assertEquals(app.getString(R.string.settings_disclaimers_emergency_number_notice),
                text(activity, R.id.settings_disclaimers_detail_text));
    }

    @Test
    public void termsOfServiceUsesTheButtonIdOfTheHostIntentAndHidesTheOtherSections() {
        Activity activity = openAbout();
        click(activity, R.id.settings_about_service);

        // The terms page takes its choice from the ButtonID extra on the host activity's intent,
        // which the tap leaves at 3; the 0 here is only the fallback when the extra is absent.
        assertEquals(3, activity.getIntent().getIntExtra("ButtonID", 0));
        assertEquals(app.getString(R.string.setting_about_terms_of_service),
                text(activity, R.id.settings_disclaimers_detail_text));
        assertEquals(View.GONE, activity.findViewById(R.id.settings_disclaimers_detail2).getVisibility());
    }

    @Test
    public void withoutArgumentsOrButtonIdTheEulaIsShownInThreeSections() {
        // Only fragmentName is set, with no ButtonID and no fragment arguments; this is the case
        // where the EULA is expected in three visible sections.
        Intent intent = new Intent(app, SettingChildActivity.class)
                .putExtra("fragmentName", DisclaimersDetailFragment.class.getName());
        Activity activity = open(intent);

        assertEquals(app.getString(R.string.settings_eula_detail),
                text(activity, R.id.settings_disclaimers_detail_text));
        assertEquals(app.getString(R.string.settings_eula_detail3),
                text(activity, R.id.settings_disclaimers_detail3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_disclaimers_title3).getVisibility());
    }
}
