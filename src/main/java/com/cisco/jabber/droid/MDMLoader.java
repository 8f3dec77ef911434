package com.cisco.jabber.droid;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.BaseBundle;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.utils.Logger;

import java.util.Arrays;

/**
 * Provides access to Enterprise Restriction (Managed Configuration) assigned by Enterprise MDM.
 */
@Keep
public class MDMLoader {
    /**
     * Null until loadConfig runs. Until then every getter returns its default.
     */
    private static Bundle mdmBundle;
    private static final String[] EMPTY_ARRAY = new String[0];

    public static native void init();

    /**
     * Get string value of a mdm configuration item by key.
     */
    public static String getMdmValue(String key) {
        // A missing key or missing config yields "", never null. loadConfig relies on this when it
        // calls equalsIgnoreCase.
        return mdmBundle != null ? mdmBundle.getString(key, "") : "";
    }


    /**
     * Get string value of a mdm configuration item by key.
     */
    public static String getMdmValue(String key, String defaultValue) {
        return mdmBundle != null ? mdmBundle.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Get available keys of all mdm configuration items.
     */
    public static String[] getMdmKeys() {
        if (mdmBundle != null) {
            return mdmBundle.keySet().toArray(new String[mdmBundle.size()]);
        }

        return EMPTY_ARRAY;
    }

    public static boolean isNativeVPNSupported() {
        if (mdmBundle != null) {
            // Only the value 1 enables it. A missing key or any other value means false.
            int third_party_vpn = mdmBundle.getInt("ThirdPartyVPN", 0);
            boolean isNativeVPNSupport = third_party_vpn == 1;
            Logger.info(Logger.LoggerModule.JABBER, MDMLoader.class, "isNativeVPNSupported", " supported:" + isNativeVPNSupport);
            return isNativeVPNSupport;
        }
        return false;
    }
    /**
     * load mdm configuration files.
     */
    public static void loadConfig(Context context) {
        Logger.verbose(Logger.LoggerModule.LIFECYCLE, MDMLoader.class, "loadConfig", null);

        // The native init runs before any configuration item is read.
        init();

        // Load MDM items
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        // Kept as the class's own Bundle, built from the restrictions.
        mdmBundle = new Bundle(appRestrictions);

        // Once config files are loaded, we can check if CC mode was activated
        if (getMdmValue("CC_MODE").equalsIgnoreCase("TRUE")) {
            FipsUtils.enableFipsMode(false);
            FipsUtils.enableCCMode();
            return;
        } else if (getMdmValue("FIPS_MODE").equalsIgnoreCase("TRUE")) {
            FipsUtils.enableFipsMode(false);
        }

        // FIPS flag debug check
        if (FipsUtils.isDebugFipsFlagSet()) {
            FipsUtils.enableFipsMode(false);
        }
    }

    // The key list, followed by one "key = value;" line per configuration item.
    public static String toMdmConfigString() {
        String[] keys = getMdmKeys();
        StringBuilder sb = new StringBuilder(Arrays.toString(keys));
        for (String key : keys) {
            sb.append('\n').append(key).append(" = ")
                    .append(getMdmValue(key)).append(';');
        }
        return sb.toString();
    }
}
