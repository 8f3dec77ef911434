/*
 * Turns proximity sensor readings into near or far callbacks. start stores the listener and
 * registers with the sensor service, onSensorChanged compares each reading with the sensor's
 * maximum range, and stop unregisters and drops the listener so that late events go nowhere.
 */
package com.cisco.jabber.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cisco.jabber.droid.JabberApplication;

/**
 * Reads the proximity sensor and reports near and far to one listener. A device without the
 * sensor reports nothing.
 */
public class ProximitySensorDetector implements SensorEventListener {

    private final SensorManager sensorManager;
    private ProximityListener listener;

    public ProximitySensorDetector() {
        sensorManager = (SensorManager) JabberApplication.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Starts reporting to the listener; a running detector switches to the new listener. */
    public void start(ProximityListener listener) {
        this.listener = listener;
        // The listener is stored even when the device has no sensor; it then never hears anything.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            // Unregistering first keeps the detector at one registration when start is called
            // again.
            sensorManager.unregisterListener(this);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        ProximityListener current = listener;
        if (current != null) {
            // A reading below the maximum range counts as near: with a 5 cm maximum, 0 gives true
            // and 5 gives false.
            current.onNearChanged(event.values[0] < event.sensor.getMaximumRange());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
