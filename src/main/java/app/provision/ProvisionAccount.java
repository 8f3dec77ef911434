/*
 * Tracks whether the account was provisioned from a URL in two places: a persistent config value
 * "KEY_URL_PROVISION_ACCOUNT" stored as "True" or "False" through the config manager, and a static
 * in-memory flag. The two are set independently. provisionWithUrl passes the URL to the config
 * manager and marks the config value only when that succeeds.
 */
package app.provision;

import android.text.TextUtils;

import app.config.ConfigManager;

import com.cisco.jabber.service.JcfServiceManager;

public class ProvisionAccount {

    public static boolean isProvisionFlagSet() {
        return provisionFlag;
    }

    /**
     * Lives only for the process and is not tied to the config value.
     */
    private static boolean provisionFlag = false;

    public static boolean isProvisionAccountEnabled() {
        // Compared case-insensitively; a missing key counts as "False".
        return JcfServiceManager.getInstance().getConfigManager().getConfig("KEY_URL_PROVISION_ACCOUNT", "False").equalsIgnoreCase("True");
    }

    public static void setProvisionAccount() {
        JcfServiceManager.getInstance().getConfigManager().setConfigValue("KEY_URL_PROVISION_ACCOUNT", "True");
    }

    public static void setProvisionFlag(boolean value) {
        provisionFlag = value;
    }

    public boolean provisionWithUrl(String service_url) {
        boolean provisionResult = false;
        ConfigManager configManager = JcfServiceManager.getInstance().getConfigManager();
        // A null or empty URL returns false without touching the config.
        if (!TextUtils.isEmpty(service_url)) {
            provisionResult = configManager.setUrlProvisioning(service_url);
            if (provisionResult) {
                ProvisionAccount.setProvisionAccount();
            }
        }
        return provisionResult;
    }
}
