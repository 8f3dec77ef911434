/*
 * Keeps the CPU running for a bounded time through one shared partial wake lock, and checks
 * whether the device model is in a fixed list.
 */
package com.cisco.jabber.system.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.Keep;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.DateTimeUtil;

@Keep
public class CPUWakeupUtil {

    public static final int DEFAULT_FLAGS = 0;
    public static int initMarker = 0;
    private static final String[] FUJI_MODELS = new String[]{"M305"};

    public CPUWakeupUtil() {
    }
    /**
     * Created on the first wakeupCPU call and reused by every later call.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private static PowerManager.WakeLock acquireWakeLock() {
        PowerManager pm = (PowerManager)JabberApplication.getApplication().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen and keyboard may be off.
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.cisco.jabber.system.utils.CPUWakeupUtil:CPUWakeupUtilLock");
    }

    /**
     * Exact, case-sensitive match of Build.MODEL against each FUJI_MODELS entry; returns false
     * when none match.
     */
    public static boolean isFUJIModels()
    {
        String model = Build.MODEL;
        for(String fjModel : FUJI_MODELS)
        {
            if(fjModel.equals(model))
            {
                return true;
            }
        }

        return false;
    }

    public static void wakeupCPU() {
        Logger.info(Logger.LoggerModule.TELEPHONY,  CPUWakeupUtil.class, "wakeupCPU", "inside wakeupCPU %s", DateTimeUtil.getCurrentTime());
        if(mWakeLock == null) {
            mWakeLock = acquireWakeLock();

        }

        // A timed acquire: the lock releases itself after 10000 ms, i.e. 10 seconds, so callers
        // never release it by hand.
        mWakeLock.acquire(10000);
    }

}
