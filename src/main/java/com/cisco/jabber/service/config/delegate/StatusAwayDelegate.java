/*
 * Turns a stored auto-away code into minutes: 0 gives 0, 2 gives 30, 3 gives 60, and 1 or any
 * other code gives 15. When autoaway_time is unset, its default comes from
 * Set_Status_Away_On_Inactive: true gives "1" and so 15 minutes, false gives "0" and so 0.
 */
package com.cisco.jabber.service.config.delegate;

import app.config.ConfigManager;

public class StatusAwayDelegate
{
    private final ConfigManager configStore;

    public StatusAwayDelegate(ConfigManager store) {
        configStore = store;
    }

    /**
     * Unknown codes such as 7 or -1 fall through to 15 instead of failing.
     */
    private static int toAwayMinutes(final int awayMinutes) {
        switch (awayMinutes) {
            case 0: return 0;
            case 2: return 30;
            case 3: return 60;
            case 1:
            default: return 15;
        }
    }

    /**
     * A stored autoaway_time takes priority over the inactivity flag; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getAutoAwayMinutes() {
        final String defaultValue = Boolean.parseBoolean(
                configStore.getConfig("Set_Status_Away_On_Inactive", "TRUE")) ? "1" : "0";
        return toAwayMinutes(Integer.parseInt(
                configStore.getConfig("autoaway_time", defaultValue)));
    }
}
