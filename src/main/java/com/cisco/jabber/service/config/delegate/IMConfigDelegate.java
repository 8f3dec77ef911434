package com.cisco.jabber.service.config.delegate;

import androidx.annotation.Keep;

import app.config.ConfigManager;

import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import java.util.Locale;

/**
 * Typed accessors over ConfigManager for IM settings. Boolean.parseBoolean ignores case and treats
 * anything but "true" as false, including "1" and "yes".
 */
public class IMConfigDelegate {

    private final ConfigManager config;

    /**
     * Constructor
     *
     * @param config configuration manager
     */
    public IMConfigDelegate(ConfigManager config) {
        this.config = config;
    }

    public boolean isUnreadMessageDeleteAlert() {
        // A missing key defaults to showing the alert.
        return Boolean.parseBoolean(config.getConfig("UnreadMessageDeleteAlert", "TRUE"));
    }

    public PresenceServiceDelegate.LocationMobileOption getServerShowMobileIconOption() {
        try {
            // Upper-casing with Locale.US keeps the conversion locale-independent (for example the
            // Turkish dotted i), so a lower-case value still matches the enum constant names.
            String optionString = config.getConfig("ShowIconWhenMobile",
                    PresenceServiceDelegate.LocationMobileOption.NON_DEFINED.toString()).toUpperCase(Locale.US);
            return PresenceServiceDelegate.LocationMobileOption.valueOf(optionString);
        } catch (IllegalArgumentException ex) {
            Logger.warn(Logger.LoggerModule.JABBER, IMConfigDelegate.class,
                    "getServerShowMobileIconOption", "invalid config: %s \n %s", ex.getMessage(),
                    ex.getStackTrace());
            return PresenceServiceDelegate.LocationMobileOption.NON_DEFINED;
        }
    }

    public boolean isGlobalMutedAlert() {
        return Boolean.parseBoolean(config.getConfig("key_persistent_chat_global_muted_alert", "FALSE"));
    }

    /**
     * Gets the auto save chat list pref value
     */
    public String getAutoSaveChatList() {
        return config.getConfig("auto_save_chat_list", "");
    }

    /**
     * Gets the show mobile icon pref value
     */
    public String getShowMobileIcon() {
        return config.getConfig("show_mobile_icon", "");
    }

    public boolean isRememberChatList() {
        // Restricted mode always disables remembering the chat list, whatever the setting.
        if (ChatUtils.isRestrictedMode()) {
            return false;
        }

        String rememberChatListSettings =
                config.getConfig("RememberChatList",
                        "ON");
        // Case-insensitive; any value other than "ON" turns it off.
        return rememberChatListSettings.equalsIgnoreCase("ON");
    }

    public boolean isCupServer() {
        // Exact, case-sensitive match, so "cup" would not count.
        return config.getConfig("DiscoveredPresenceServerType", "").equals(
                "CUP");
    }

    public boolean isCutAndPasteEnabled() {
        return Boolean.parseBoolean(config.getConfig("IM_CutAndPaste_Enabled",
                "FALSE"));
    }

    public boolean isTelephonyDisabled() {
        // Inverted: a missing Telephony_Enabled key means telephony is disabled.
        return !Boolean.parseBoolean(config.getConfig("Telephony_Enabled",
                "FALSE"));
    }

    public boolean isImEnabled() {
        // Cloud mode enables IM regardless of im_enabled.
        return config.getSettingsDelegate().isCloudMode()
                || Boolean.parseBoolean(config.getConfig("im_enabled", "TRUE"));
    }

    /**
     * Retrieves whether Location service will be enabled in Jabber.
     *
     * @return true or false
     */
    public boolean isLocationEnabled() {
        return Boolean.parseBoolean(
                config.getConfig("Location_Enabled", "FALSE"));
    }

    public boolean isPersistentChatMobileEnabled() {
        // Never enabled in cloud mode, whatever the setting.
        return Boolean.parseBoolean(config.getConfig("Persistent_Chat_Mobile_Enabled", "TRUE"))
                && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCloudMode();
    }

    /**
     * Checks whether Presence feature is enabled
     *
     * @return {@code true} if enabled, {@code false} otherwise
     */
    public boolean isPresenceEnabled() {
        // Order of precedence: restricted mode forces presence on, then unsupported presence
        // forces it off, then cloud mode forces it on. Only after those is Presence_Enabled read,
        // defaulting to on.
        boolean result = false;
        if (ChatUtils.isRestrictedMode()) {
            result = true;
        } else if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPhoneOnlyMode()) {
            result = false;
        } else if (config.getSettingsDelegate().isCloudMode()) {
            result = true;
        } else {
            String presenceEnable = config
                    .getConfig("Presence_Enabled", "TRUE");
            result = Boolean.parseBoolean(presenceEnable);
        }
        return result;
    }

    /**
     * Check if fcm push notification is on
     */
    public boolean isFcmPushNotificationEnabled() {
        return Boolean.parseBoolean(config
                .getConfig("FCM_Push_Notification_Enabled",
                        "TRUE"));
    }

    public boolean isResetOnLogOutOnMobile() {
        return Boolean.parseBoolean(config.getConfig("ResetOnLogOutOnMobile",
                "FALSE"));
    }

    /**
     * Checks whether files are sent in compressed format.
     *
     * @return boolean
     */
    public boolean isSendCompressFile() {
        return Boolean.parseBoolean(config.getConfig("send_compress_file",
                "FALSE"));
    }

    /**
     * Checks whether the locate presence server is WebEx server.
     *
     * @return {@code true} if the locate presence server is WebEx server, {@code false} otherwise.
     */
    public boolean isWebExServer() {
        String presenceServerType = config.getConfig("DiscoveredPresenceServerType", "");
        // Case-sensitive match against "WebEx".
        return presenceServerType.equals("WebEx");
    }

    /**
     * Sets the customized received screen capture path.
     *
     * @param customizedPath path for received screen captures
     */
    public void setCustomizedScreenCapturePath(String customizedPath) {
        config.setConfigValue("Customize_Received_ScreenCapture_Path", customizedPath);
    }

    /**
     * Sets whether files are sent in compressed format.
     */
    public void setSendCompressFile(boolean isCompress) {
        config.setConfigValue("send_compress_file", ConfigManager.boolToString(isCompress));
    }

    /** Sets whether to show global muted alert */
    public void setGlobalMutedAlert(boolean isGlobalMutedAlert) {
        config.setConfigValue("key_persistent_chat_global_muted_alert",
                ConfigManager.boolToString(isGlobalMutedAlert));
    }

    /**
     * Sets whether to show the 32-bit app alert.
     */
    @Keep
    public void setUserShow32BitAppAlertOption(boolean bool) {
        // @Keep stops code shrinking from removing or renaming this setter.
        config.setConfigValue("key_show_32bit_app_alert", ConfigManager.boolToString(bool));
    }

    public void setUpdateCredentialLdap(boolean isShowUpdateCredentialLdap) {
        config.setConfigValue("key_show_update_credential_ldap",
                ConfigManager.boolToString(isShowUpdateCredentialLdap));
    }

    /**
     * Sets the auto save chat list pref value
     * @param itemStringValue auto save chat list value
     */
    public void setAutoSaveChatList(String itemStringValue) {
        config.setConfigValue("auto_save_chat_list", itemStringValue);
    }

    /**
     * Sets the show mobile icon pref value
     *
     * @param showMobileIcon show mobile icon value
     */
    public void setShowMobileIcon(String showMobileIcon) {
        config.setConfigValue("show_mobile_icon", showMobileIcon);
    }

    /**
     * Updates the teams sync state.
     *
     * @param isEnabled true - enable teams sync state, false - disable teams sync state
     */
    public void setTeamsSyncingState(boolean isEnabled) {
        config.setConfigValue("key_show_teams_syncing_state", ConfigManager.boolToString(isEnabled));
    }

    public boolean isShow32BitAppAlert() {
        return Boolean.parseBoolean(config.getConfig(
                "key_show_32bit_app_alert", "TRUE"));
    }

    /**
     * Checks whether the teams sync state should be shown.
     *
     * @return boolean - true - teams sync state should be shown, false - teams sync state should
     * not be shown
     */
    public boolean isTeamsSyncingState() {
        return Boolean.parseBoolean(
                config.getConfig("key_show_teams_syncing_state", "TRUE"));
    }

    /**
     * Checks whether the LDAP update credential option should be shown.
     *
     * @return boolean - true - LDAP update credential option should be shown, false - LDAP update
     * credential option should not be shown
     */
    public boolean isUpdateCredentialLdap() {
        return Boolean.parseBoolean(
                config.getConfig("key_show_update_credential_ldap", "TRUE"));
    }

    public boolean isImDisabled() {
        return !isImEnabled();
    }


    /**
     * Policy that blocks chat on mobile devices.
     */
    public boolean isImBlocked() {
        return Boolean.parseBoolean(config.getConfig("DisableIMOnMobile", "FALSE"));
    }


    /**
     * Chat without telephony.
     */
    public boolean isImOnly() {
        return isImEnabled() && isTelephonyDisabled();
    }

    public boolean isPersistentChatDisabled() {
        return !isPersistentChatMobileEnabled();
    }


    /**
     * Whether the user may change how the contact list is shown.
     */
    public boolean isBuddyListEnabled() {
        return isImEnabled();
    }

    /** Whether the screen is refreshed when a file transfer completes. */
    public boolean isRefreshOnTransferCompleteEnabled() {
        return Boolean.parseBoolean(config.getConfig("RefreshOnTransferComplete", "FALSE"));
    }

    /** Whether web, e-mail and IM addresses in messages become links; phone numbers always do. */
    public boolean isLinkSpanEnabled() {
        return Boolean.parseBoolean(config.getConfig("EnableLinkSpan", "TRUE"));
    }

    /** Whether presence is subscribed per conversation rather than for the whole contact list. */
    public boolean isPrivatePresenceEnabled() {
        return Boolean.parseBoolean(config.getConfig("EnablePrivatePresence", "FALSE"));
    }
}
