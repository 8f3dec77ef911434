// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceFeatureSetTypes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Starts and stops groups of features (by feature set id). Features run only while signed in;
 * signing out stops them all.
 */
public class FeatureSets {
    private final SystemService systemService;
    private final Set<Long> started = new LinkedHashSet<>();

    FeatureSets(SystemService systemService) {
        this.systemService = systemService;
    }

    /**
     * Tells the callback at once: started when signed in, otherwise start failed. Starting the phone feature
     * set registers the user's device with the phone system.
     */
    public void Start(FeatureSetLifecycleCallback callback, UnsignedIntVector featureSetIds) {
        boolean signedIn = systemService.getLifeCycle().getState() == LifeCycleState.SIGNEDIN;
        if (signedIn) {
            synchronized (this) {
                for (int i = 0; i < featureSetIds.size(); i++) {
                    started.add(featureSetIds.get(i));
                    if (featureSetIds.get(i) == TelephonyServiceFeatureSetTypes.TelephonyConversation.swigValue()) {
                        SFHelper.getTelephonyService().phoneServicesStarted();
                    }
                }
            }
        }
        if (callback == null) {
            return;
        }
        if (signedIn) {
            callback.OnFeatureSetsStarted(featureSetIds);
        } else {
            callback.OnFeatureSetsStartFailed(featureSetIds, new ServiceEventVector());
        }
    }

    public void Stop(FeatureSetLifecycleCallback callback, UnsignedIntVector featureSetIds) {
        synchronized (this) {
            for (int i = 0; i < featureSetIds.size(); i++) {
                started.remove(featureSetIds.get(i));
            }
        }
        if (callback != null) {
            callback.OnFeatureSetsStopped(featureSetIds);
        }
    }

    public synchronized boolean isStarted(long featureSetId) {
        return started.contains(featureSetId);
    }

    synchronized void stopAll() {
        started.clear();
    }
}
