/*
 * Shows the help center page by embedding a WebpagFragment, built with the help center URL, into
 * the user guide container as a child fragment.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.im.intune.R;

public class UserGuideFragment extends BaseSettingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_guide, container, false);
        setTitleRes(R.string.user_guide);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation: after a restore, the child fragment manager brings back the
        // embedded page itself, and replacing it again would load a fresh copy.
        if (savedInstanceState == null) {

            String helpPageURL = getString(R.string.help_center_url);
            Bundle arguments = WebpagFragment.createArguments(helpPageURL, 0);
            Fragment fragment = new WebpagFragment();
            fragment.setArguments(arguments);

            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.user_guide_container, fragment);
            ft.commit();

        }
    }
}
