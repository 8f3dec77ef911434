/*
 * Checks the first-run welcome under Robolectric. setUp blanks the stored welcome version, grants
 * every permission the manifest asks for and exempts the app from battery optimisation. That
 * leaves full-screen notification access as the only item still open. The test taps the start
 * button with real touch events, answers the settings screen that opens with a cancel, and expects
 * the launcher to be started next and the welcome screen to finish.
 */
package com.cisco.jabber.signin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.JabberLauncher;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.policy.MAMUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.OnboardingPrefs;

/** A3: the first-run welcome ends at the launcher once permissions and battery settings are settled. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        MAMComponents.register(MAMUserInfo.class, (MAMUserInfo) () -> "user@example.test");
        // An empty stored welcome version is the first-run state the test starts from.
        OnboardingPrefs.getInstance().putString("welcome_version", "");
        Application app = RuntimeEnvironment.getApplication();
        // The permission list is read from the app's own manifest, so permissions added later are
        // granted too and no permission request interrupts the flow.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // With the battery exemption already in place, the first screen started after the tap is
        // the full-screen notification settings rather than a battery settings screen.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** A finger on the middle of the view, as the screen shows it: it must be on screen and labelled. */
    private static void tap(Activity activity, View view) {
        // The centre is the view's window position plus half its size; a view at (40, 1200) that
        // is 200 by 80 gets touched at (140, 1240).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // A zero height or a centre below the bottom of the window means a finger could not reach
        // the view, so the tap is refused instead of sent.
        assertTrue("not on screen", view.isShown() && view.getHeight() > 0 && y < window.getHeight());
        // The cast assumes the tapped view is a TextView or a subclass such as Button.
        assertFalse("no label", TextUtils.isEmpty(((TextView) view).getText()));
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, are sent to the decor view, so the touch
        // goes through normal hit-testing rather than calling performClick directly.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void getStartedRecordsWelcomeAndReturnsToLauncher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        tap(welcome, welcome.findViewById(R.id.welcome_start_btn));
        // Runs the main-looper work the click posted before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The start button stores the welcome version under the key that setUp blanked.
        assertEquals("7", OnboardingPrefs.getInstance().getString("welcome_version", ""));
        // Full-screen notifications are not allowed yet: their settings screen opens first.
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // A cancelled result still moves the flow on: the launcher follows whether or not the user
        // granted the access.
        shadowOf(welcome).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(JabberLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
