/*
 * Singleton that maps preference keys to handler class names, filled by PreferenceInflater from
 * the develop_preferences XML, and creates handlers from those names by reflection. Screen
 * handlers (DevPreference) are bound to the preferences of a shown screen, and startup handlers
 * (DeveloperOption) are created for keys whose stored boolean is true. Each public method first
 * loads the two maps lazily with the context it is given.
 */
package com.cisco.jabber.setting.developer;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceScreen;

import com.cisco.im.intune.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeveloperPreferenceRegistry {
    private static final DeveloperPreferenceRegistry instance = new DeveloperPreferenceRegistry();
    private Map<String, String> startupHandlerClasses;
    private Map<String, String> screenHandlerClasses;

    private DeveloperPreferenceRegistry() {
        this.startupHandlerClasses = new HashMap();
        this.screenHandlerClasses = new HashMap();
    }

    /**
     * Instantiates the class named for prefKey reflectively, which needs a public no-argument
     * constructor. Returns null when the class cannot be found, instantiated or cast to
     * DeveloperOption; those failures are only printed.
     */
    private DeveloperOption createHandler(String prefKey) {
        DeveloperOption instance = null;
        try {
            instance = (DeveloperOption) Class.forName(this.startupHandlerClasses.get(prefKey)).newInstance();
        } catch (InstantiationException ex1) {
            ex1.printStackTrace();
        } catch (IllegalAccessException ex2) {
            ex2.printStackTrace();
        } catch (ClassCastException ex3) {
            ex3.printStackTrace();
        } catch (ClassNotFoundException ex4) {
            ex4.printStackTrace();
        }
        return instance;
    }

    private void ensureMapsLoaded(Context context) {
        // Inflation runs whenever either map is still empty, and one pass fills both maps.
        if (this.startupHandlerClasses.size() == 0 || this.screenHandlerClasses.size() == 0) {
            new PreferenceInflater(context.getApplicationContext()).inflate(R.xml.develop_preferences, this.screenHandlerClasses, this.startupHandlerClasses);
        }
    }

    public static DeveloperPreferenceRegistry getInstance() {
        return instance;
    }

    /**
     * Sets key and context on the option before storing it, so execute and revert run with them
     * already in place.
     */
    private void attachHandler(Context context, String prefKey, DeveloperOption handler, Map<String, DeveloperOption> handlers) {
        handler.key = prefKey;
        handler.context = context;
        handlers.put(prefKey, handler);
    }

    /**
     * Creates the startup handler for prefKey and, only if creation succeeds, stores it in the
     * caller's map under that key, replacing any earlier entry. On failure it returns null and
     * leaves the map untouched.
     */
    public DeveloperOption registerHandler(Context context, String prefKey, Map<String, DeveloperOption> handlers) {
        ensureMapsLoaded(context);
        DeveloperOption instance = createHandler(prefKey);
        if (instance != null) {
            attachHandler(context, prefKey, instance, handlers);
        }
        return instance;
    }

    /**
     * Creates one DevPreference per screen key, gives it the fragment, its activity and the
     * matching preference, then calls setListener and appends it to handlers. findPreference
     * returns null when the screen has no preference with that key. Classes that fail to load or
     * instantiate are skipped after printing.
     */
    public void bindHandlers(Fragment fragment, PreferenceScreen preferenceScreen, List<DevPreference> handlers) {
        ensureMapsLoaded(fragment.getActivity());
        for (String prefKey : this.screenHandlerClasses.keySet()) {
            String className = this.screenHandlerClasses.get(prefKey);
            try {
                DevPreference handler = (DevPreference) Class.forName(className).newInstance();
                handler.mActivity = fragment.getActivity();
                handler.mFragment = fragment;
                handler.mPreference = preferenceScreen.findPreference(prefKey);
                handler.setListener();
                handlers.add(handler);
            } catch (InstantiationException ex1) {
                ex1.printStackTrace();
            } catch (IllegalAccessException ex2) {
                ex2.printStackTrace();
            } catch (ClassNotFoundException ex3) {
                ex3.printStackTrace();
            }
        }
    }

    /**
     * Registers a startup handler only for keys whose default shared preference is true; keys that
     * were never stored count as false.
     */
    public void registerEnabledHandlers(Context context, Map<String, DeveloperOption> handlers) {
        ensureMapsLoaded(context);

        for (String prefKey : this.startupHandlerClasses.keySet()) {
            if (DeveloperPreferences.isPreferenceEnabled(context, prefKey)) {
                registerHandler(context, prefKey, handlers);
            }
        }
    }
}
