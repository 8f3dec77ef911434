/*
 * Opens a contact's People Insights page in a WebpagFragment. start puts the contact key and a
 * title string id into the intent. onMAMCreate looks up the contact, reads its People Insights URL
 * and passes the URL and title to the fragment. A missing or empty URL shows a toast, but the
 * fragment is still created with that URL.
 */
package com.cisco.jabber.contact.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.service.contact.profile.ProfileDelegate;
import com.cisco.jabber.setting.WebpagFragment;

import app.startup.HalfDisplayActivity;
import app.startup.ToastHelper;

public class PeopleInsightsActivity extends HalfDisplayActivity {
    public static void start(Context context, String id, int peopleInsightsTitleId) {
        Intent i = new Intent(context, PeopleInsightsActivity.class);
        i.putExtra("title_people_insights", peopleInsightsTitleId);
        i.putExtra("contact_2_profile", id);
        context.startActivity(i);
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_child_layout);

        String url = null;
        String id = getIntent().getStringExtra("contact_2_profile");
        // Falls back to the profile_people_insights string when no title id was passed.
        int peopleInsightsTitleId = getIntent().getIntExtra("title_people_insights", R.string.profile_people_insights);
        // Without a contact id the URL stays null, and no toast is shown.
        if (id != null) {

            ProfileDelegate profileDelegate = ProfileDelegate.forContact(ContactUtils.findContact(id));

            url = profileDelegate.getContact().getPeopleInsightsProfileURL();
            //
            // Provide user feedback if we were not able to get People Insights
            //
            if (url == null || url.isEmpty() == true) {
                Toast toast = ToastHelper.makeToastFromText(this, "Cannot fetch People Insights URL...", Toast.LENGTH_LONG);

                toast.show();
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when the container is empty.
        WebpagFragment fragment = (WebpagFragment) fm.findFragmentById(R.id.fragment_container);

        if (fragment == null) {
            Bundle b = null;
            b = WebpagFragment.createArguments(url, peopleInsightsTitleId, true);
            fragment = new WebpagFragment();
            fragment.setArguments(b);
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
