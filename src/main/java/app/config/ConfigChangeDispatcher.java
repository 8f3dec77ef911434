package app.config;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps listeners per config key (case-insensitive) and forwards config changed events from the event bus to the
 * listeners registered for the changed key.
 */
public class ConfigChangeDispatcher {
    /**
     * Keys are stored lower-cased with Locale.US, so an event matches whatever the case of its key
     * or the device locale.
     */
    private HashMap<String, ArrayList<ConfigChangeListener>> listenersByKey = new HashMap<>();

    public ConfigChangeDispatcher() {
    }

    /**
     * Registers the listener for the given config keys.
     */
    public void register(List<String> keyNames, ConfigChangeListener listener) {
        // A null listener or a null or empty key list is ignored.
        if (listener == null || keyNames == null || keyNames.size() == 0) return;

        ArrayList<ConfigChangeListener> listeners;
        String lowKeyName;
        for (String keyName : keyNames) {
            lowKeyName = keyName.toLowerCase(Locale.US);
            listeners = listenersByKey.get(lowKeyName);
            if (listeners == null) {
                listeners = new ArrayList<>();
                listenersByKey.put(lowKeyName, listeners);
            }
            // A listener is added once per key, so registering it again does not deliver events
            // twice.
            if (!listeners.contains(listener))
                listeners.add(listener);

            // In ConfigManager, watchConfig starts watching the key's value. Keys with no
            // value there are skipped.
            JcfServiceManager.getInstance().getConfigManager().watchConfig(lowKeyName);
        }
    }

    void registerWithBus() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    public void unregister(ConfigChangeListener listener) {
        ArrayList<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, ArrayList<ConfigChangeListener>> entry : listenersByKey.entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(listener))
                entry.getValue().remove(listener);
            // A key left with no listeners is dropped. Through unwatchConfig its value is then no
            // longer watched.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {

                toRemove.add(entry.getKey());
            }
        }

        for (String keyName : toRemove) {
            listenersByKey.remove(keyName);
            JcfServiceManager.getInstance().getConfigManager().unwatchConfig(keyName);
        }
    }

    /**
     * This runs on the main thread. Events for keys nobody registered are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigChangedEvent event) {
        ArrayList<ConfigChangeListener> listeners = listenersByKey.get(event.getKey().toLowerCase(Locale.US));
        if (listeners == null) return;
        for (ConfigChangeListener listener : listeners) {
            listener.onConfigChanged(event);
        }
    }

    public interface ConfigChangeListener {
        void onConfigChanged(ConfigChangedEvent configChangedEvent);
    }
}
