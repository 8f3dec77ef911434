/*
 * Shows the developer options screen. It sets the title, inflates a layout holding a single
 * content frame, and once the view exists places a DeveloperPreferencesFragment into that frame
 * through the child fragment manager.
 */
package com.cisco.jabber.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.im.intune.R;
import com.cisco.jabber.setting.developer.DeveloperPreferencesFragment;

public class DeveloperSettingsFragment extends BaseSettingFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.developer_options);
        return inflater.inflate(R.layout.frame_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adding only when there is no saved state and the frame is still empty stops a recreated
        // fragment, whose child the manager restores itself, from stacking a second preferences
        // fragment over the first.
        if (savedInstanceState == null && getChildFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new DeveloperPreferencesFragment())
                    .commit();
        }
    }
}
