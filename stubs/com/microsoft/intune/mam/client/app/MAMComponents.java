// Stand-in for the app-protection SDK's component lookup on an unmanaged device: it holds only the components a run registers.
package com.microsoft.intune.mam.client.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MAMComponents {
    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    private MAMComponents() {
    }

    /**
     * The registered component of that type, or null when none is (an unmanaged device has none).
     */
    public static <T> T get(Class<T> type) {
        return type.cast(components.get(type));
    }

    /**
     * Management side: a run or a test registers a component, e.g. the enrolled user's info.
     */
    public static <T> void register(Class<T> type, T component) {
        components.put(type, component);
    }
}
