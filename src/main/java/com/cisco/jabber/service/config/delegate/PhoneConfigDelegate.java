/*
 * Reads and writes phone, call-screen and telephony settings as string entries in a shared
 * ConfigManager, and parses them into booleans, ints and floats on the way out. Each getter passes
 * its own default for an absent key, so some flags default to "FALSE" and others to "TRUE". The
 * server setters copy one value into three numbered keys, while the getters read only the first. A
 * few answers come from outside the store: the stored phone password, the device's telephony
 * support and the manual-login flag from the settings delegate.
 */
package com.cisco.jabber.service.config.delegate;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.JabberUtils;
import android.text.TextUtils;

import app.config.ConfigManager;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.factory.JabberConfigKeys;
import com.cisco.jabber.utils.ChatUtils;

public class PhoneConfigDelegate {


    /**
     * The delegate has no other fields, so every read reflects whatever this store holds at call
     * time.
     */
    private final ConfigManager store;

    public PhoneConfigDelegate(ConfigManager store) {
        this.store = store;
    }

    /**
     * Written through ConfigManager.boolToString but read back by isPhoneDisconnectNotify with
     * Boolean.parseBoolean, which is true only for the text "true" in any letter case; the two
     * sides must stay compatible.
     */
    public void setPhoneDisconnectNotify(boolean isDisconnect) {
        store.setConfigValue("phone_disconnect_notify", ConfigManager.boolToString(isDisconnect));
    }

    /**
     * Copies one value into all three TFTP keys. getTftpServer reads only TftpServer1, and writing
     * just that key would leave the other two holding older values.
     */
    public void setTftpServer(String value) {
        store.setConfigValue(JabberConfigKeys.TFTPSERVER1, value);
        store.setConfigValue(JabberConfigKeys.TFTPSERVER2, value);
        store.setConfigValue(JabberConfigKeys.TFTPSERVER3, value);
    }

    /**
     * Operator precedence groups this as customize AND (manualLogin OR (phoneOnly AND no TFTP
     * server)). Example: Customize_Phone_Server "true", no manual login, phone-only mode and an
     * empty TftpServer1 give true; the same with TftpServer1 set give false. An absent key falls
     * back to "FALSE" and yields false.
     */
    public boolean isCustomizePhoneServer() {
        return store.getConfig(JabberConfigKeys.CUSTOMIZE_PHONE_SERVER, "FALSE").equalsIgnoreCase("TRUE")
                && (store.getSettingsDelegate().isManualLogin() || ChatUtils.isPhoneOnlyMode()
                && TextUtils.isEmpty(getTftpServer()));
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored text is not a whole number.
     * setActiveControlLayout writes String.valueOf(int), so its values parse back exactly, e.g. 2
     * -> "2" -> 2.
     */
    public int getActiveControlLayout() {
        return Integer.parseInt(store.getConfig("active_control_layout", "0"));
    }

    public String getCcmcipServer() {
        return store.getConfig(JabberConfigKeys.CCMCIPSERVER1, "");
    }

    public String getPhoneCredentialsSource() {
        return store.getConfig(JabberConfigKeys.PHONESERVICE_USECREDENTIALSFROM, "");
    }

    public String getE911NotificationUrl() {
        return store.getConfig(JabberConfigKeys.KEY_E911_NOTIFICATION_URL, "");
    }

    /**
     * Round-trips with setFeccPositionX: 0.25f is stored as "0.25" and parsed back to 0.25. A
     * non-numeric stored string makes Float.valueOf throw NumberFormatException.
     */
    public float getFeccPositionX() {
        return Float.valueOf(store.getConfig("fecc_postion_x", "0"));
    }

    /**
     * Same parsing and failure rule as getFeccPositionX, under its own key.
     */
    public float getFeccPositionY() {
        return Float.valueOf(store.getConfig("fecc_postion_y", "0"));
    }

    public String getPreviousKeypadInput() {
        return store.getConfig(JabberConfigKeys.KEY_KEYPAD_PREVIOUS_INPUT, "");
    }

    public String getPreviousKeypadNumber() {
        return store.getConfig(JabberConfigKeys.KEY_KEYPAD_PREVIOUS_NUM, "");
    }

    /**
     * Only the first of the three TFTP keys is read, and setTftpServer keeps all three equal. An
     * empty result also satisfies the phone-only branch of isCustomizePhoneServer.
     */
    public String getTftpServer() {
        return store.getConfig(JabberConfigKeys.TFTPSERVER1, "");
    }

    public boolean hasUserBridgeUriAdmin() {
        return !TextUtils.isEmpty(store.getConfig(JabberConfigKeys.KEY_USER_BRIDGE_URI_ADMIN, ""));
    }

    public boolean isGlobalPhoneServiceErrorOnMobile() {
        return Boolean.parseBoolean(store.getConfig(JabberConfigKeys.KEY_DISPLAY_GLOBAL_PHONE_SERVICE_ERROR, "FALSE"));
    }

    public boolean isDualVpnSupportEnabled() {
        return Boolean.parseBoolean(store.getConfig(JabberConfigKeys.KEY_DUAL_VPN_SUPPORT_ENABLE, "FALSE"));
    }

    /**
     * Unlike the telephony flags, an absent key here counts as enabled.
     */
    public boolean isMediaStatisticsEnabled() {
        return Boolean.parseBoolean(store.getConfig(JabberConfigKeys.KEY_ENABLEMEDIASTATISTICS, "TRUE"));
    }

    public boolean isPhoneDisconnectNotify() {
        return Boolean.parseBoolean(store.getConfig("phone_disconnect_notify", "FALSE"));

    }

    public boolean isTelephonyEnabled() {
        return Boolean.parseBoolean(store.getConfig(JabberConfigKeys.TELEPHONY_ENABLED, "FALSE"));
    }

    public boolean isTelephonyP2pEnabled() {
        return Boolean.parseBoolean(store.getConfig(JabberConfigKeys.TELEPHONY_P2P_ENABLED, "FALSE"));
    }

    /**
     * Clearing writes an empty string rather than "FALSE". isTelephonyAccountValid still reads
     * that as false, because Boolean.parseBoolean("") is false.
     */
    public void setTelephonyAccountValid(boolean valid) {
        if (valid) {
            store.setConfigValue("telephony_account_valid", "TRUE");
        } else {
            store.setConfigValue("telephony_account_valid", "");
        }
    }

    public void setActiveControlLayout(int layoutID) {
        store.setConfigValue("active_control_layout", String.valueOf(layoutID));
    }

    /**
     * Uses the same three-key copy as setTftpServer; getCcmcipServer reads only CcmcipServer1.
     */
    public void setCcmcipServer(String value) {
        store.setConfigValue(JabberConfigKeys.CCMCIPSERVER1, value);
        store.setConfigValue(JabberConfigKeys.CCMCIPSERVER2, value);
        store.setConfigValue(JabberConfigKeys.CCMCIPSERVER3, value);
    }

    public void setDeviceType(String value) {
        store.setConfigValue(JabberConfigKeys.KEY_DEVICE_TYPE, value);
    }

    public void setDirectoryLocation(String value) {
        store.setConfigValue(JabberConfigKeys.DIRECTORY_LOCATION, value);
    }

    public void setFeccPositionX(float value) {
        store.setConfigValue("fecc_postion_x", String.valueOf(value));
    }

    public void setFeccPositionY(float value) {
        store.setConfigValue("fecc_postion_y", String.valueOf(value));
    }

    public void setPreviousKeypadInput(String value) {
        store.setConfigValue(JabberConfigKeys.KEY_KEYPAD_PREVIOUS_INPUT, value);
    }

    public void setPreviousKeypadNumber(String value) {
        store.setConfigValue(JabberConfigKeys.KEY_KEYPAD_PREVIOUS_NUM, value);
    }

    /**
     * Read back from the key setTelephonyAccountValid writes; the account counts as valid once
     * the phone service accepted its credentials.
     */
    public boolean isTelephonyAccountValid() {
        return Boolean.parseBoolean(store.getConfig("telephony_account_valid", "FALSE"));
    }

    /**
     * An absent key counts as enabled, and any stored text other than "true" (e.g. "1" or "yes")
     * counts as disabled. isCallForwardEnabled and isSelectNumberScreenEnabled follow the same
     * rule.
     */
    public boolean isAutoConnectEnabled() {
        return Boolean.parseBoolean(store.getConfig("AutoConnectPhoneService", "TRUE"));
    }

    public boolean isCallForwardEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnableCallForward", "TRUE"));
    }


    /**
     * A CCMCIP server is used only where the phone server may be customized.
     */
    public boolean isCcmcipServerSupported() {
        return isCustomizePhoneServer();
    }


    /**
     * Calls through the device's own cellular phone.
     */
    public boolean isCellPhoneEnabled() {
        // The answer comes from the device, not the config store, so no setter here changes it.
        return JabberUtils.hasTelephony(JabberApplication.getApplication());
    }

    /**
     * Any non-empty notification URL enables E911. An absent key yields "" and therefore false.
     */
    public boolean isE911Enabled() {
        return !TextUtils.isEmpty(getE911NotificationUrl());
    }


    /**
     * No password stored for the phone authenticator (2100).
     */
    public boolean isPasswordEmpty() {
        // A null result and a zero-length array both count as no password.
        byte[] password = SFHelper.getSecurePasswordFromCredentials(2100);
        return password == null || password.length == 0;
    }

    public boolean isSelectNumberScreenEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnableSelectNumberScreen", "TRUE"));
    }

    /** The user id the phone service signs in with. */
    public void setUserId(String userId) {
        store.setConfigValue("telephony_user_id", userId);
    }

    /** Calls reach the phone service only through the edge (the mode setEdgeOnlyMode stores). */
    public boolean isCiscoEdgeOnly() {
        return Boolean.parseBoolean(store.getConfig("EdgeOnlyMode", "FALSE"));
    }
}
