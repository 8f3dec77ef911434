/*
 * Removes the left icon space that preferences reserve, for every preference placed by
 * setPreferenceScreen, and descends into categories.
 */
package app.startup;

import androidx.annotation.CallSuper;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Recurses only into PreferenceCategory; any other group has only its own flag cleared.
     */
    private void clearIconSpaceReserved(Preference preference) {
        preference.setIconSpaceReserved(false);
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int i = 0, count = category.getPreferenceCount(); i < count; i++) {
                clearIconSpaceReserved(category.getPreference(i));
            }
        }
    }

    @CallSuper
    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        // A null screen is still passed to super and then skipped here.
        if (preferenceScreen != null) {
            for (int i = 0, count = preferenceScreen.getPreferenceCount(); i < count; i++) {
                clearIconSpaceReserved(preferenceScreen.getPreference(i));
            }
        }
    }
}
