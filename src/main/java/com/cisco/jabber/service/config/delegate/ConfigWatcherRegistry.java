/*
 * Keeps at most one ConfigManager.ConfigValueForwarder observer per config key. startWatching
 * creates and registers a forwarder only for a key not already in the map, so repeated calls add
 * nothing. stopWatching unregisters that forwarder and drops the key, so the key can be watched
 * again later.
 */
package com.cisco.jabber.service.config.delegate;

import app.config.ConfigManager;

import com.cisco.jabber.jcf.configservicemodule.ConfigValue;
import com.cisco.jabber.utils.Logger;

import java.util.HashMap;

public class ConfigWatcherRegistry {

    /**
     * Maps each config key to the forwarder registered for it. A key is present exactly while its
     * forwarder is attached.
     */
    private HashMap<String, ConfigManager.ConfigValueForwarder> watchers =
            new HashMap<String, ConfigManager.ConfigValueForwarder>();

    /**
     * stop watching given config key
     *
     * @param configValue jcf configValue
     */
    public void stopWatching(ConfigValue configValue) {
        String key = configValue.getKey();
        Logger.debug(Logger.LoggerModule.JABBER, this, "stop watch config",
                "stop watch config: " + key);
        ConfigManager.ConfigValueForwarder configValueForwarder = watchers.get(key);
        if (configValueForwarder != null) {
            // The forwarder is removed from the ConfigValue passed to this call, so callers should
            // pass the same object they passed to startWatching.
            configValue.removeObserver(configValueForwarder);
            watchers.remove(key);
        }
    }

    /**
     * start watching given config key.
     *
     * @param configValue jcf configValue
     */
    public void startWatching(ConfigValue configValue) {
        String key = configValue.getKey();
        ConfigManager.ConfigValueForwarder configValueForwarder = watchers.get(key);
        // A second start for an already watched key leaves the existing forwarder in place and
        // logs nothing.
        if (configValueForwarder == null) {
            Logger.debug(Logger.LoggerModule.JABBER, this, "watch config", "watch config: " + key);
            configValueForwarder = new ConfigManager.ConfigValueForwarder(configValue);
            configValue.addObserver(configValueForwarder);
            watchers.put(key, configValueForwarder);
        }
    }
}
