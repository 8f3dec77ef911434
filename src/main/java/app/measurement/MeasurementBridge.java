/*
 * Abstraction over a measurement backend. It logs events, sets default parameters, queries user
 * properties and conditional properties per app id, and reports the current time and app identity.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementBridge {
    List<Bundle> getConditionalUserPropertyList(String appId, String name);

    int getMaxUserProperties(String appId);

    /**
     * The includeInternal flag controls whether internal properties appear in the returned map.
     */
    Map<String, Object> getUserPropertyValues(String appId, String name, boolean includeInternal);

    void logEventWithBundle(String origin, String name, Bundle bundle);

    void logEventTimed(String origin, String name, Bundle bundle);

    void setDefaults(Bundle bundle);

    void endAction(String name);

    long getCurrentTime();

    String getOrigin();

    String getAppId();

    String getAppName();

    String getAppVersion();

    void setUserIdOrigin(String origin);
}
