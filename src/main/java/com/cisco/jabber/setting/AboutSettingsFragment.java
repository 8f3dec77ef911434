/*
 * Shows the About settings screen: the app version line plus four tappable entries that open the
 * EULA, the privacy policy, the terms of service and the notices list. onCreate builds the version
 * text once, and onCreateView puts it into the layout and registers this fragment as the click
 * listener on each entry. Every tap goes through onAbout, which picks the destination by view id
 * and opens it through BaseSettingFragment's pushWebpage or pushFragment.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.JabberUtils;

public class AboutSettingsFragment extends BaseSettingFragment implements
        View.OnClickListener {

    /**
     * Built in onCreate as the localized version label, a single space and the app version, so it
     * is ready before onCreateView runs.
     */
    private String versionText;

    private void onAbout(int id) {
        switch (id) {
            case R.id.settings_end_users: {
                String eulaUrl = getString(R.string.settings_eula_webpage);
                pushWebpage(eulaUrl, R.string.settings_disclaimers_end_user);
                break;
            }
            case R.id.settings_about_policy: {
                String privacyUrl = getString(R.string.setting_about_private_policy);
                pushWebpage(privacyUrl, R.string.setting_about_policy);
                break;
            }
            case R.id.settings_about_service: {
                // DisclaimersDetailFragment reads "ButtonID" from the activity intent and shows
                // the terms of service for 3. The extra stays on that intent afterwards.
                getActivity().getIntent().putExtra("ButtonID", 3);
                pushFragment(new DisclaimersDetailFragment());
                break;
            }
            case R.id.settings_about_notices: {
                pushFragment(new NoticesAndDisclaimersFragment());
                break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Ids that match none of the four cases fall through the switch and do nothing.
        onAbout(v.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        versionText = getActivity().getString(R.string.settings_about_version) + " " + JabberUtils.getAppVersion();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_settings_about, container, false);

        TextView version = (TextView) v.findViewById(R.id.settings_about_version);
        version.setText(versionText);
        // The app name is put in front of the visible text for screen readers, giving "<app name>,
        // <version label> <version>".
        version.setContentDescription(getString(R.string.cisco_jabber) + ", " + versionText);
        TextView endUserBtn = (TextView) v.findViewById(R.id.settings_end_users);
        TextView about_noticesBtn = (TextView) v.findViewById(R.id.settings_about_notices);
        TextView about_policyBtn = (TextView) v.findViewById(R.id.settings_about_policy);
        TextView about_serviceBtn = (TextView) v.findViewById(R.id.settings_about_service);

        // Goes through BaseSettingFragment.setTitleRes, which sends the title to the detail pane
        // when this fragment is nested there.
        setTitleRes(R.string.about_title);
        endUserBtn.setOnClickListener(this);
        about_noticesBtn.setOnClickListener(this);
        about_policyBtn.setOnClickListener(this);
        about_serviceBtn.setOnClickListener(this);

        return v;
    }
}
