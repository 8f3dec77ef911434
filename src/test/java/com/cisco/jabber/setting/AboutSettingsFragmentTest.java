/*
 * Opens the about settings screen through SettingChildActivity, taps the privacy policy entry, and
 * checks that a WebView in the screen's window loaded the privacy URL. The screen's views and the
 * WebView appear asynchronously, so each is awaited with waitFor before use. findWebView searches
 * from the decor view, so the page is found wherever it sits in the window.
 */
package com.cisco.jabber.setting;

import static com.cisco.jabber.setting.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cisco.im.intune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** K5: the about screen's privacy policy entry opens the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingsFragmentTest {

    @Test
    public void privacyPolicyOpensThePrivacyPage() {
        SignedInUser.signIn();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        SettingChildActivity.start(settings, SettingId.about_settings);
        // The start call is recorded on the launching activity, and that intent builds the real
        // settings screen.
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingChildActivity.class, started).setup().get();
        waitFor(() -> screen.findViewById(R.id.settings_about_policy) != null);

        screen.findViewById(R.id.settings_about_policy).performClick();
        waitFor(() -> findWebView(screen.getWindow().getDecorView()) != null);

        WebView page = findWebView(screen.getWindow().getDecorView());
        assertEquals("https://privacy.example.com/", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Searches depth first, children in index order. Returns the first WebView found, or null if
     * the tree holds none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
