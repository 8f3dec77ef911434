/*
 * Process-wide singleton that dims the screen while a proximity sensor reports something near. It
 * uses a wake-lock strategy where the device supports proximity screen-off and a fullscreen helper
 * otherwise. Adding a listener starts the sensor, and readings are posted to the handler. A near
 * reading is only reported as onProximityChanged(true), leaving the dim itself to a caller of
 * tryDim, while a far reading undims. Dim changes reach every listener through onDimChanged, and
 * the sensor stops once no listeners remain and the screen is not dimmed.
 */
package com.cisco.jabber.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public final class ProximityDimManager {

    private static ProximityDimManager sInstance;
    private static ProximitySensorDetector sSensorDetector;
    private boolean dimmed = false;
    private List<DimListener> listeners;
    private DimStrategy strategy;
    private ProximityListener sensorListener;
    /**
     * Bound to the looper of the thread that constructs the singleton, so sensor callbacks are
     * handled on that thread.
     */
    private final Handler handler = new Handler();
    private boolean near;
    private boolean enabled;

    private ProximityDimManager(Activity activity) {
        initStrategy(activity);
        listeners = new ArrayList<>();
        sSensorDetector = new ProximitySensorDetector();
        sensorListener = new ProximityListener() {
            @Override
            public void onNearChanged(boolean near) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSensorChanged(near);
                    }
                });
            }
        };
    }

    /**
     * Only the first activity is used, to pick the strategy; later calls return the same instance
     * and ignore their argument.
     */
    public static ProximityDimManager getInstance(Activity activity) {
        synchronized (ProximityDimManager.class) {
            if (sInstance == null) {
                sInstance = new ProximityDimManager(activity);
            }
            return sInstance;
        }
    }

    @SuppressLint("NewApi")
    private void initStrategy(Activity activity) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Wake-lock dimming needs PROXIMITY_SCREEN_OFF_WAKE_LOCK support; without it, or
            // without a PowerManager, FullscreenHelper is used.
            int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            if (pm.isWakeLockLevelSupported(wakeLockLevel)) {
                strategy = new WakeLockDimStrategy();
            } else {
                strategy = new FullscreenHelper();
            }
        } else {
            strategy = new FullscreenHelper();
        }
    }

    private void dispatchDimChanged(boolean dim) {
        for (DimListener listener : listeners) {
            listener.onDimChanged(dim);
        }
    }

    private void onSensorChanged(boolean near) {
        // A near reading does not dim by itself; listeners are told and may call tryDim.
        if (near) {
            for (DimListener listener : listeners) {
                listener.onProximityChanged(true);
            }
        } else {
            undim();
        }
    }

    private void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        dispatchDimChanged(dimmed);
    }

    private void undim() {
        // If the strategy refuses, dimmed stays true and listeners hear nothing.
        if (strategy != null && strategy.canUndim()) {
            setDimmed(false);
            // A listener removed while the screen was dimmed left the sensor running; with none
            // left, undimming stops it here.
            if (listeners.isEmpty()) {
                sSensorDetector.stop();
            }
        }
    }

    public void addListener(DimListener listener) {
        listeners.add(listener);
        // Starts the detector on every add, whether or not it is already running.
        sSensorDetector.start(sensorListener);
    }

    public void tryDim(Activity activity) {
        if (strategy != null && strategy.canDim(activity)) {
            setDimmed(true);
        }
    }

    public Boolean getDimmed() {
        return dimmed;
    }

    public boolean isNear() {
        return near;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void removeListener(DimListener listener) {
        Logger.LoggerModule module = Logger.LoggerModule.TELEPHONY;
        Logger.debug(module, ProximityDimManager.class, "remove dim listener", null);
        listeners.remove(listener);
        // While dimmed, the sensor keeps running so a far reading can still undim the screen.
        if (!dimmed && listeners.isEmpty()) {
            Logger.debug(module, ProximityDimManager.class, "stop sensor detector", null);
            sSensorDetector.stop();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNear(boolean near) {
        this.near = near;
    }

    public interface DimListener {

        void onDimChanged(boolean dimmed);

        void onProximityChanged(boolean near);
    }
}
