/*
 * Holds a proximity screen-off wake lock from canDim until canUndim; the lock is created once per
 * instance and then reused.
 */
package com.cisco.jabber.utils;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while something is near it, through the platform's proximity wake lock.
 */
public class WakeLockDimStrategy implements DimStrategy {

    private PowerManager.WakeLock wakeLock;

    @Override
    public boolean canDim(Activity activity) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return false;
            }
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "app:proximity");
        }
        // Wake locks count their acquires by default, so acquiring only when the lock is not held
        // means the single release in canUndim is enough.
        if (!wakeLock.isHeld()) {
            // No timeout is given, so the lock stays held until canUndim.
            wakeLock.acquire();
        }
        return true;
    }

    @Override
    public boolean canUndim() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        return true;
    }
}
