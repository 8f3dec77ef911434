/*
 * Keeps the enabled developer options, keyed by handler name, and applies them while the user is
 * signed in. The constructor fills the map from the registry and subscribes to sign-in events.
 * Sign-in executes every option in the map, and sign-out reverts every one but keeps it in the
 * map. setFeatureEnabled adds or removes a single option at runtime and applies or reverts it at
 * once.
 */
package com.cisco.jabber.setting.developer;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;

import java.util.HashMap;
import java.util.Map;

public class DeveloperFeatureManager  implements LifeCycleManager.PrimaryServiceListener{

    /**
     * Shared instance: create replaces it outright, and getInstance builds one lazily.
     */
    private static DeveloperFeatureManager instance;

    /**
     * Maps handler name to option; the registry receives this map when loading options.
     */
    private Map<String, DeveloperOption> features = new HashMap<>();

    public static DeveloperFeatureManager create() {
        instance = new DeveloperFeatureManager();
        return instance;
    }

    private void startFeatures() {
        for (Map.Entry<String, DeveloperOption> feature : features.entrySet()) {
            feature.getValue().execute();
        }
    }

    private void stopFeatures() {
        for (Map.Entry<String, DeveloperOption> feature : features.entrySet()) {
            feature.getValue().revert();
        }
    }

    /**
     * Options are loaded before listening, and they are applied at once when already signed in, so
     * a manager created after sign-in still runs them.
     */
    private DeveloperFeatureManager() {
        loadFeatures();
        LifeCycleManager lifeCycleManager = JcfServiceManager.getInstance().getLifeCycleManager();
        lifeCycleManager.addPrimaryServiceListener(this);
        if (lifeCycleManager.isSignedIn()) {
            startFeatures();
        }
    }

    public static DeveloperFeatureManager getInstance() {
        if (instance == null) {
            instance = new DeveloperFeatureManager();
        }
        return instance;
    }

    private void loadFeatures() {
        DeveloperPreferenceRegistry.getInstance().registerEnabledHandlers(JabberApplication.getApplication(), features);
    }


    private void startAll() {
        startFeatures();
    }

    private void stopAll() {
        stopFeatures();
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        //Clean all feature
        stopAll();
    }

    /**
     * Enabling a handler already in the map does nothing, and disabling removes the option and
     * reverts it. Enabling executes the option right away without checking sign-in state.
     */
    void setFeatureEnabled(String handler, boolean enabled) {
        if (enabled) {
            if (features.get(handler) == null) {
                // registerHandler also gets the map; a null result leaves nothing to execute.
                DeveloperOption option = DeveloperPreferenceRegistry.getInstance().registerHandler(JabberApplication.getApplication(), handler, features);
                if (option != null) {
                    option.execute();
                }
            }
        } else {
            if (features.get(handler) != null) {
                DeveloperOption option = features.remove(handler);
                option.revert();
            }
        }
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        startAll();
    }

}
