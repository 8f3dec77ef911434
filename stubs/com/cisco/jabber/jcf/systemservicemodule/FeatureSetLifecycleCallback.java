// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.global.UnsignedIntVector;

/**
 * Told how a start or stop of feature sets ended.
 */
public class FeatureSetLifecycleCallback {
    public FeatureSetLifecycleCallback() {
    }

    public void OnFeatureSetsStarted(UnsignedIntVector featureSetIds) {
    }

    public void OnFeatureSetsStartFailed(UnsignedIntVector featureSetIds, ServiceEventVector serviceEvents) {
    }

    public void OnFeatureSetsStopped(UnsignedIntVector featureSetIds) {
    }
}
