/*
 * Shows the developer preference screen and forwards its lifecycle to the handlers bound to it.
 * onCreate loads the preference XML, has the registry bind DevPreference handlers to the screen
 * into preferenceHandlers, then calls each handler's onCreate. Pause, resume and destroy are
 * relayed the same way, each after the superclass call.
 */
package com.cisco.jabber.setting.developer;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceScreen;

import app.startup.BasePreferenceFragment;

import com.cisco.im.intune.R;

import java.util.ArrayList;
import java.util.List;

public class DeveloperPreferencesFragment extends BasePreferenceFragment {
    /**
     * Filled by the registry in onCreate; the lifecycle relays iterate it in list order.
     */
    private List<DevPreference> preferenceHandlers = new ArrayList<>(16);

    /**
     * Left empty; the preferences are added in onCreate, where the handlers are bound right after.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
    private void callOnCreate() {
        for (DevPreference handler : preferenceHandlers) {
            handler.onCreate();
        }
    }

    private void callOnDestroy() {
        for (DevPreference handler : preferenceHandlers) {
            handler.onDestroy();
        }
    }
    private void callOnPause() {
        for (DevPreference handler : preferenceHandlers) {
            handler.onPause();
        }
    }
    private void callOnResume() {
        for (DevPreference handler : preferenceHandlers) {
            handler.onResume();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getPreferenceScreen, which returns the root inflated from this resource.
        addPreferencesFromResource(R.xml.develop_preferences);
        final PreferenceScreen ps = getPreferenceScreen();
        DeveloperPreferenceRegistry.getInstance().bindHandlers(this, ps, preferenceHandlers);
        callOnCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callOnDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        callOnPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        callOnResume();
    }

}
