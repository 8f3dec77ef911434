/*
 * Reads developer flags as booleans from the default shared preferences; a key that was never
 * written reads as false.
 */
package com.cisco.jabber.setting.developer;

import android.content.Context;
import android.preference.PreferenceManager;

public class DeveloperPreferences {
    public static boolean isSendPrtEverywhereEnabled(Context context) {
        // Same lookup as isPreferenceEnabled, with a fixed key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Send_prt_every_where", false);
    }

    public static boolean isPreferenceEnabled(Context context, String prefKey) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, false);
    }
}
