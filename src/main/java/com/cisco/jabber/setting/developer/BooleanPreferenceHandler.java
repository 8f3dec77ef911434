/*
 * Handles a developer-screen toggle: each change writes the new Boolean to DeveloperFeatureManager
 * under the preference key and is always accepted, while clicks are never consumed.
 */
package com.cisco.jabber.setting.developer;

import androidx.preference.Preference;

public class BooleanPreferenceHandler extends DevPreference {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        DeveloperFeatureManager.getInstance().setFeatureEnabled(preference.getKey(), (Boolean) newValue);
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
