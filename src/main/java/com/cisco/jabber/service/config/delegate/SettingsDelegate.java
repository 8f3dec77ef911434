/*
 * Maps each setting to a fixed key and reads or writes it through the injected ConfigManager,
 * keeping values as text. Booleans, ints and longs are parsed back with the Java parse methods,
 * which throw on malformed text. First-time-experience markers, the secure phone flag and the
 * welcome and EULA versions live in the OnboardingPrefs singleton instead. Some getters combine
 * keys: the forced-logout timeout comes from ForceLogoutTimerMobile or, when that is negative,
 * from the session_expiredtime table, and it is checked against start_session_expiredtime to
 * decide session expiry. A cached authenticator id drives the presence server type and the cloud,
 * phone-only and on-premises checks. Other defaults come from MDM values, the debuggable flag or
 * the network type.
 */
package com.cisco.jabber.service.config.delegate;

import android.text.TextUtils;
import android.view.Gravity;

import app.config.ConfigManager;
import com.cisco.jabber.service.config.factory.JabberConfigKeys;
import app.config.OnboardingPrefs;
import com.cisco.jabber.droid.MDMLoader;
import com.cisco.jabber.jcf.telephonyservicemodule.PreferredRegistrationMode;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.OverallLifecycle;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ChatSettings;
import com.cisco.jabber.utils.JabberUtils;

public class SettingsDelegate {
    /**
     * Backing store shared by every getter and setter that does not use OnboardingPrefs. Apart
     * from lastAuthId, this object keeps no copy of any value, so each getter reads the store anew
     * on every call.
     */
    private final ConfigManager store;
    /**
     * Cache of the authenticator id, where 0 means not loaded yet. getLastAuthId reloads whenever
     * the cache is 0, so an id that is stored or derived as 0 is looked up again on every read.
     * setLastAuthId keeps this field in step with the last_authid key.
     */
    private long lastAuthId;

    public SettingsDelegate(ConfigManager store) {
        this.store = store;
    }

    /**
     * setManualSignOut writes String.valueOf(value), so the stored text is lower-case true or
     * false, and this getter reads it back with store.getBoolean. This flag is the first half of
     * isSignedOutOrSessionExpired.
     */
    public boolean isManualSignOut() {
        return store.getBoolean("key_manual_sign_out", false);
    }

    /**
     * Turns the session_expiredtime index into a timeout in minutes; getForceLogoutTimeoutMillis
     * multiplies the result by 60 000. Indexes 0 to 5 give 15, 30, 60, 120, 240 and 480. Any other
     * index, including the default 6 from getSessionExpiredTime, gives -1, which passes through
     * unchanged and means no timeout.
     */
    private int getForceLogoutTimeoutMinutes() {
        int hours;
        int logoutTimer = getSessionExpiredTime();
        switch (logoutTimer) {
            case 0:
                hours = 15;
                break;
            case 1:
                hours = 30;
                break;
            case 2:
                hours = 60;
                break;
            case 3:
                hours = 120;
                break;
            case 4:
                hours = 240;
                break;
            case 5:
                hours = 480;
                break;
            default:
                hours = -1;
        }

        return hours;
    }

    /**
     * Takes the timeout and the start time from the settings delegate of the global
     * JcfServiceManager config manager, not from this instance, so it reflects whichever delegate
     * that singleton holds. The session counts as expired only when the timeout is positive, the
     * recorded start is positive and the elapsed time exceeds the timeout. Example: index 0 gives
     * 15 minutes, or 900 000 ms, and a start 20 minutes ago gives 1 200 000 > 900 000, so the
     * result is true.
     */
    private boolean isSessionExpired() {
        long timeout = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getForceLogoutTimeoutMillis();
        long startTime;

        // A non-positive timeout, such as the -1 from the table default or a 0 mobile timer, skips
        // the start-time check entirely and returns false.
        if (timeout > 0) {
            startTime = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getStartSessionExpiredTime();
            if (startTime > 0 && System.currentTimeMillis() - startTime > timeout) {
                return true;
            }
        }

        return false;
    }

    /**
     * When last_authid is empty, the id is derived from PresenceServerType, matched ignoring case:
     * CUP gives 1200, WebEx gives 1201 and any other text gives 0. A non-empty stored id goes
     * through Long.parseLong, which throws NumberFormatException on non-numeric text.
     */
    private long loadAuthId() {
        String newAuthId = store.getConfig("last_authid", "");
        if (TextUtils.isEmpty(newAuthId)) {
            long result = 0;
            String presenceServerType = store.getConfig("PresenceServerType", "");

            if (presenceServerType.equalsIgnoreCase("CUP")) {
                result = 1200;
            } else if (presenceServerType.equalsIgnoreCase("WebEx")) {
                result = 1201;
            }
            return result;
        }

        return Long.parseLong(newAuthId);
    }

    /**
     * Ignores its argument and always returns FALSE. It supplies the default for the
     * receive_chats_sounds and receive_requests_sounds keys, so both are off until set.
     */
    private String getFalseValue(String type) {
        return "FALSE";
    }

    /**
     * setNotificationRingtone stores the value as a decimal string. The default is 0, and
     * Integer.parseInt throws on any non-numeric stored text.
     */
    public int getNotificationRingtone() {
        return Integer.parseInt(store.getConfig("key_notification_ringtone", "0"));
    }

    public boolean isExternalBrowserForced() {
        // Shares its key with setForceExternalBrowser; an absent key reads as false.
        return Boolean.parseBoolean(store.getConfig("KEY_FORCE_USE_EXTERNAL_BROWSER", "FALSE"));
    }

    public void markAppRated() {
        // Only ever writes TRUE; isAppRated reads the same key with a FALSE default.
        store.setConfigValue("app_rated", "TRUE");
    }

    public void setSendChatsVibrations(boolean value) {
        store.setConfigValue("send_chats_vibrations", ConfigManager.boolToString(value));
    }

    /**
     * valueOf matches the stored text against the enum constant names and throws
     * IllegalArgumentException when none matches. setOverallLifecycleStatus writes
     * status.toString(), so values round-trip as long as toString returns the constant name. The
     * default is the text of BEFORE_DAY0_SIGNED_IN.
     */
    public OverallLifecycle.OverallLifecycleStatus getOverallLifecycleStatus() {
        return OverallLifecycle.OverallLifecycleStatus.valueOf(
                store.getConfig("overall_lifecycle_status", OverallLifecycle.OverallLifecycleStatus.BEFORE_DAY0_SIGNED_IN.toString()));
    }

    public boolean isVoicemailForwarded() {
        return Boolean.parseBoolean(store.getConfig("ForwardVoicemail", "TRUE"));
    }

    public void setAutoMuteAlertShown(boolean value) {
        store.setConfigValue("auto_mute_alert_showed", ConfigManager.boolToString(value));
    }

    public void setSessionExpiredTime(int value) {
        store.setConfigValue("session_expiredtime", Integer.toString(value));
    }

    public String getPresenceDomain() {
        return store.getConfig("PresenceDomain", "");
    }

    /**
     * A non-empty MDM value wins over the stored EnableFTE key, even when it reads false. Only an
     * empty MDM value falls back to the store, whose default is TRUE. parseBoolean treats any text
     * other than true, in any case, as false.
     */
    public boolean isFteEnabled() {
        final String mdmValue = MDMLoader.getMdmValue("EnableFTE", "");
        if (TextUtils.isEmpty(mdmValue)) {
            final String value = store.getConfig("EnableFTE", "TRUE");
            return Boolean.parseBoolean(value);
        } else {
            return Boolean.parseBoolean(mdmValue);
        }
    }

    public void setAutoAwayTime(int value) {
        store.setConfigValue("autoaway_time", Integer.toString(value));
    }

    public void setChatTimestampShown(boolean value) {
        store.setConfigValue("key_chat_timestamp_show_hide", String.valueOf(value));
    }

    /**
     * The flag picks the key: true reads PresenceServerAddress, and false reads PresenceServerUrl,
     * the key that setPresenceServerUrl writes. Both default to an empty string.
     */
    public String getPresenceServerAddress(boolean wasAddressResolved) {
        String serverAddressKey = wasAddressResolved ? "PresenceServerAddress" : "PresenceServerUrl";
        return store.getConfig(serverAddressKey, "");
    }

    public boolean isLowBandwidthModeEnabled() {
        return Boolean.parseBoolean(
                store.getConfig("low_bandwidth_mode_enabled", "FALSE")
        );
    }

    public void setBrowserPluginCustomTabs(String value) {
        store.setConfigValue("key_browser_plugin_custom_tabs", value);
    }

    public void markSpaceInfoFteStarted() {
        // FTE markers are written to the OnboardingPrefs singleton as upper-case TRUE, not to the
        // injected store. Each matching Fte getter parses the marker with a FALSE default, so a
        // marker stays unset until its mark method runs.
        OnboardingPrefs.getInstance().putString("space_info_fte_started", "TRUE");
    }

    /**
     * Derives the type from the cached authenticator id, not from the PresenceServerType key. 1201
     * gives WebEx, 1200 and 1000 give CUP, and 2100 gives Phone_Only. Any other id, including 0
     * when nothing is known, gives an empty string. For 1000 no branch assigns, so the initial CUP
     * stays.
     */
    public String getPresenceServerType() {
        long authId = getLastAuthId();
        String serverType = "CUP";
        if (authId == 1201L) {
            serverType = "WebEx";
        } else if (authId != 1200L) {
            if (authId == 2100L) {
                serverType = "Phone_Only";
            } else if (authId != 1000L) {
                serverType = "";
            }
        }
        return serverType;
    }

    public boolean isManualLogin() {
        return store.getBoolean("is_manual_login", false);
    }

    public void setCallForwardingName(String value) {
        store.setConfigValue("key_call_forwarding_name", value);
    }

    public void setStartCallWithVideo(boolean value) {
        store.setConfigValue("StartCallWithVideo", ConfigManager.boolToString(value));
    }

    public String getPrtLogServerUrl() {
        return store.getConfig("PrtLogServerUrl", "");
    }

    public void setCallForwardingNumber(String value) {
        store.setConfigValue("key_call_forwarding_number", value);
    }

    /**
     * Records when the forced-logout countdown starts. isSessionExpired subtracts it from
     * System.currentTimeMillis(), so the value must be on that millisecond clock. Writing 0 turns
     * the expiry check off.
     */
    public void setStartSessionExpiredTime(long value) {
        store.setConfigValue("start_session_expiredtime", Long.toString(value));
    }

    /**
     * Falls back to the text of PreferredRegistrationMode.DualVoip when no mode has been set.
     */
    public String getRegistrationMode() {
        return store.getConfig("registration_mode", PreferredRegistrationMode.DualVoip.toString());
    }

    /**
     * True when the user signed out by hand or the forced-logout window has passed. The manual
     * flag is tested first, so the expiry lookup runs only when that flag is false.
     */
    public boolean isSignedOutOrSessionExpired() {
        return (isManualSignOut() || isSessionExpired());
    }

    public void setCallPickupNotificationMuted(boolean value) {
        store.setConfigValue("call_pickup_notification_MUTED", ConfigManager.boolToString(value));
    }

    public void setTelemetryAppType(String value) {
        store.setConfigValue("TelemetryAppType", value);
    }

    public String getSearchInputType() {
        return store.getConfig("search_input_type", "");
    }

    public boolean isMeetingsEnabled() {
        return Boolean.parseBoolean(store.getConfig("Meetings_Enabled", "FALSE"));
    }

    public void setCallRingtone(int value) {
        store.setConfigValue("key_call_ringtone", Integer.toString(value));
    }

    public void setTelemetryCustomerId(String value) {
        store.setConfigValue("TelemetryCustomerID", value);
    }

    public int getSelfViewGravity() {
        // Gravity flags are stored as a decimal int string built from combined Gravity bits. The
        // self view defaults to TOP with END, while the share and video views default to TOP with
        // START.
        return Integer.parseInt(store.getConfig("self_view_gravity", Integer.toString(Gravity.TOP | Gravity.END)));
    }

    public boolean isMentionFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("mention_fte_started", "FALSE"));
    }

    public void setCcmcipUserInput(boolean value) {
        store.setConfigValue("ccmcip_user_input", ConfigManager.boolToString(value));
    }

    public void setUrlProvisionSucceeded(boolean value) {
        store.setConfigValue("KEY_IS_URL_PROVISION_SUCCEED", ConfigManager.boolToString(value));
    }

    public String getServicesDomain() {
        return store.getConfig("ServicesDomain", "");
    }

    public boolean isAudioMutedByDefault() {
        return Boolean.parseBoolean(store.getConfig("MuteAudioByDefault", "FALSE"));
    }

    public void setCertAlias(String value) {
        store.setConfigValue("cert_alias", value);
    }

    public void setUploadPrtDirectly(boolean value) {
        store.setBoolean("key_upload_prt_directly", value);
    }

    public int getSessionExpiredTime() {
        // Index into the table in getForceLogoutTimeoutMinutes. The default 6 lies outside 0 to 5,
        // so by default there is no session timeout unless ForceLogoutTimerMobile supplies one.
        return Integer.parseInt(store.getConfig("session_expiredtime", "6"));
    }

    public boolean isMuteSoundOnCall() {
        return Boolean.parseBoolean(store.getConfig("mute_sound_when_on_a_call", "TRUE"));
    }

    public void setChromeOsMode(boolean value) {
        store.setConfigValue("ChromeOSMode", ConfigManager.boolToString(value));
    }

    public boolean isChromeOsMode() {
        return store.getBoolean("ChromeOSMode", false);
    }

    /** Cleared again by SystemServiceManager.resetChromebookConfig. */
    public boolean isChromebookEdgeOnly() {
        return store.getBoolean("ChromebookEdgeOnly", false);
    }

    public void setChromebookEdgeOnly(boolean value) {
        store.setBoolean("ChromebookEdgeOnly", value);
    }

    public boolean isChromebookEdgeSupported() {
        // Reads the key named by JabberConfigKeys.KEY_CHROMEBOOK_EDGE_ONLY with a false default.
        // setChromebookEdgeOnly writes the literal ChromebookEdgeOnly key instead.
        return store.getBoolean(JabberConfigKeys.KEY_CHROMEBOOK_EDGE_ONLY, false);
    }

    public void setUseDataServicesOnly(boolean value) {
        store.setConfigValue("use_data_services_only", ConfigManager.boolToString(value));
    }

    public int getShareViewGravity() {
        return Integer.parseInt(store.getConfig("share_view_gravity", Integer.toString(Gravity.TOP | Gravity.START)));
    }

    public boolean isCachedFileCleared() {
        // Shares the clear_cached_file key with setClearCachedFile; an absent key counts as
        // cleared.
        return Boolean.parseBoolean(store.getConfig("clear_cached_file", "TRUE"));
    }

    public void setClearCachedFile(boolean value) {
        store.setConfigValue("clear_cached_file", ConfigManager.boolToString(value));
    }

    public void setUsernameVerified(boolean value) {
        store.setConfigValue("KEY_USERNAME_VERIFIED", ConfigManager.boolToString(value));
    }

    public boolean isChatTimestampShown() {
        // Defaults to true when the key is absent. setChatTimestampShown writes
        // String.valueOf(value), which is lower-case text.
        return store.getBoolean("key_chat_timestamp_show_hide", true);
    }

    public boolean isSipServerReflectIpEnabled() {
        return store.getBoolean("EnableSIPServerReflectIP", true);
    }

    public void setTelemetryEnabled(boolean value) {
        store.setConfigValue("TelemetryEnabledUserPreference", ConfigManager.boolToString(value));
    }

    public void setVibrationOffOnCall(boolean value) {
        store.setConfigValue("turn_off_vibration_when_on_a_call", ConfigManager.boolToString(value));
    }

    public long getStartSessionExpiredTime() {
        // Defaults to 0, which isSessionExpired treats as no countdown started. Long.parseLong
        // throws on malformed text.
        return Long.parseLong(store.getConfig("start_session_expiredtime", "0"));
    }

    public boolean isSpeakerNeverUsed() {
        return Boolean.parseBoolean(store.getConfig("never_use_speaker_enable", "FALSE"));
    }

    public void markCreateSpaceFteStarted() {
        OnboardingPrefs.getInstance().putString("create_space_fte_started", "TRUE");
    }

    public void setVideoMobileNetworksEnabled(boolean value) {
        store.setConfigValue("video_mobile_networks_enabled", ConfigManager.boolToString(value));
    }

    public String getTelemetryCustomerId() {
        return store.getConfig("TelemetryCustomerID", "");
    }

    public boolean isVoipOnMobileDataDisabled() {
        return Boolean.parseBoolean(store.getConfig("DisableVoipOnMobileDataPolicy", "FALSE"));
    }

    public void setDvoCallbackNumber(String value) {
        store.setConfigValue("dvo_callback_number", value);
    }

    public void setWaningRootDevice(boolean value) {
        store.setConfigValue("key_waning_root_device", ConfigManager.boolToString(value));
    }

    public boolean isUploadPrtDirectly() {
        // Defaults to true. setUploadPrtDirectly writes the same key with store.setBoolean, not
        // with setConfigValue.
        return store.getBoolean("key_upload_prt_directly", true);
    }

    public boolean isReceiveCallsSounds() {
        return Boolean.parseBoolean(store.getConfig("receive_calls_sounds", "TRUE"));
    }

    public void setDefaultAudioDevice(int value) {
        store.setConfigValue("default_audio_device", Integer.toString(value));
    }

    public void setPresenceServerUrl(String value) {
        store.setConfigValue("PresenceServerUrl", value);
    }

    public boolean isUseSipForMobiles() {
        return store.getBoolean("UseSIPforMobiles", false);
    }

    public boolean isReceiveCallsVibrations() {
        return Boolean.parseBoolean(store.getConfig("receive_calls_vibrations", "TRUE"));
    }

    public void setDetailLogEnabled(boolean value) {
        store.setConfigValue("detail_log_enable", ConfigManager.boolToString(value));
    }

    public void setWelcomeVersion(String value) {
        OnboardingPrefs.getInstance().putString("welcome_version", value);
    }

    public boolean isReceiveChatsSounds() {
        // The default comes from getFalseValue, so chat sounds stay off until
        // setReceiveChatsSounds stores a value.
        return Boolean.parseBoolean(store.getConfig("receive_chats_sounds", getFalseValue("receive_chats_sounds")));
    }

    public void setVoipOnMobileDataDisabledByUser(boolean value) {
        store.setConfigValue("disable_voip_on_mobile_data_by_user", ConfigManager.boolToString(value));
    }

    public void setSelfViewGravity(int value) {
        store.setConfigValue("self_view_gravity", Integer.toString(value));
    }

    public int getVideoViewGravity() {
        return Integer.parseInt(store.getConfig("video_view_gravity", Integer.toString(Gravity.TOP | Gravity.START)));
    }

    public boolean isReceiveChatsVibrations() {
        return Boolean.parseBoolean(store.getConfig("receive_chats_vibrations", "TRUE"));
    }

    public void setRootedDeviceDisallowed(boolean value) {
        store.setConfigValue("key_disallow_run_on_rooted_device", ConfigManager.boolToString(value));
    }

    public void setShareViewGravity(int value) {
        store.setConfigValue("share_view_gravity", Integer.toString(value));
    }

    public String getVoiceServicesDomain() {
        return store.getConfig("VoiceServicesDomain", "");
    }

    public boolean isReceiveRequestsSounds() {
        return Boolean.parseBoolean(store.getConfig("receive_requests_sounds", getFalseValue("receive_requests_sounds")));
    }

    public void markCheckPresenceFteStarted() {
        OnboardingPrefs.getInstance().putString("check_presence_fte_started", "TRUE");
    }

    public void setVideoViewGravity(int value) {
        store.setConfigValue("video_view_gravity", Integer.toString(value));
    }

    public String getWelcomeVersion() {
        return OnboardingPrefs.getInstance().getString("welcome_version", "");
    }

    public boolean isReceiveRequestsVibrations() {
        return Boolean.parseBoolean(store.getConfig("receive_requests_vibrations", "TRUE"));
    }

    public void markSendEcmFteStarted() {
        OnboardingPrefs.getInstance().putString("key_send_ecm_fte_started", "TRUE");
    }

    public boolean isAcVideoLayoutFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("ac_video_layout_fte_started", "FALSE"));
    }

    public boolean isReceiveVoicemailsSounds() {
        return Boolean.parseBoolean(store.getConfig("receive_voicemails_sounds", "TRUE"));
    }

    public void setEulaVersion(String value) {
        OnboardingPrefs.getInstance().putString("eula_version", value);
    }

    public boolean isAcVideoOnOffFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("ac_video_on_off_fte_started", "FALSE"));
    }

    public boolean isReceiveVoicemailsVibrations() {
        return Boolean.parseBoolean(store.getConfig("receive_voicemails_vibrations", "TRUE"));
    }

    public void markFirstTimeLoginDone() {
        store.setConfigValue("key_is_first_time_login", "FALSE");
    }

    public boolean isAccessiblePresenceIcon() {
        return Boolean.parseBoolean(store.getConfig("accessible_presence_icon", "FALSE"));
    }

    public boolean isRoomListFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("room_list_fte_started", "FALSE"));
    }

    public void setForceExternalBrowser(boolean value) {
        store.setConfigValue("KEY_FORCE_USE_EXTERNAL_BROWSER", ConfigManager.boolToString(value));
    }

    public boolean isAccessiblePresenceIconFlag() {
        // Reads the same accessible_presence_icon key with the same default as
        // isAccessiblePresenceIcon, so the two always return the same result.
        return Boolean.parseBoolean(store.getConfig("accessible_presence_icon", "FALSE"));
    }

    public boolean isSaveLogToLocal() {
        return Boolean.parseBoolean(store.getConfig("SaveLogToLocal", "TRUE"));
    }

    public void setClickDetailLog(boolean value) {
        store.setConfigValue("is_click_detail_log", ConfigManager.boolToString(value));
    }

    public boolean isJailbreakDisallowed() {
        return Boolean.parseBoolean(store.getConfig("disallow-jailbreak-device", "FALSE"));
    }

    public boolean isSecurePhoneMode() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("is_secure_phone_mode", "FALSE"));
    }

    /**
     * Updates the cache and the stored key together, so later getLastAuthId calls return the new
     * id without parsing again. Setting 0 stores 0 but leaves the cache marked as not loaded, so
     * the next read reloads from the store.
     */
    public void setLastAuthId(long value) {
        lastAuthId = value;
        store.setConfigValue("last_authid", String.valueOf(value));
    }

    public boolean isAllRoomFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("all_room_fte_started", "FALSE"));
    }

    public boolean isSelfManagementFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("self_management_fte_started", "FALSE"));
    }

    public void setLowBandwidthModeEnabled(boolean value) {
        store.setConfigValue("low_bandwidth_mode_enabled", ConfigManager.boolToString(value));
    }

    public void setEdgeOnlyMode(boolean value) {
        store.setConfigValue("EdgeOnlyMode", ConfigManager.boolToString(value));
    }

    public boolean isAlternateCallbackNumber() {
        return Boolean.parseBoolean(store.getConfig("is_alternate_callback_num", "FALSE"));
    }

    public boolean isSelfViewShown() {
        return Boolean.parseBoolean(store.getConfig("show_self_view", "TRUE"));
    }

    public void setManualLogin(boolean value) {
        store.setConfigValue("is_manual_login", ConfigManager.boolToString(value));
    }

    public String getDefaultContactListAction() {
        // Defaults to the text Chat when no contact-list action is configured.
        return store.getConfig("DefaultActionOfContactList", "Chat");
    }

    public boolean isEmoticonsAnimatedFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("emoticons_animated_fte_started", "FALSE"));
    }

    public boolean isSendChatsSounds() {
        return Boolean.parseBoolean(store.getConfig("send_chats_sounds", "FALSE"));
    }

    public void setManualSignOut(boolean value) {
        // Writes String.valueOf(value), lower-case true or false, which isManualSignOut reads back
        // through store.getBoolean.
        store.setConfigValue("key_manual_sign_out", String.valueOf(value));
    }

    public int getForceLogoutTimerMobile() {
        // Defaults to -1, meaning no mobile timer is configured, so getForceLogoutTimeoutMillis
        // falls back to the session_expiredtime table.
        return Integer.parseInt(store.getConfig("ForceLogoutTimerMobile", "-1"));
    }

    public boolean isAppRated() {
        return Boolean.parseBoolean(store.getConfig("app_rated", "FALSE"));
    }

    public boolean isSendChatsVibrations() {
        return Boolean.parseBoolean(store.getConfig("send_chats_vibrations", "FALSE"));
    }

    public void markMentionFteStarted() {
        OnboardingPrefs.getInstance().putString("mention_fte_started", "TRUE");
    }

    public boolean isNetworkRouteChangeAllowed() {
        return Boolean.parseBoolean(store.getConfig("AllowUserChangeNetworkRoute", "FALSE"));
    }

    public boolean isAutoMuteAlertShown() {
        return Boolean.parseBoolean(store.getConfig("auto_mute_alert_showed", "FALSE"));
    }

    public boolean isSendLogsViaEmailEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnableSendLogsViaEmail", "TRUE"));
    }

    public void setAudioMutedByDefault(boolean value) {
        store.setConfigValue("MuteAudioByDefault", ConfigManager.boolToString(value));
    }

    public String getAltDvoCallbackNumber() {
        return store.getConfig("alt_dvo_callback_num", "");
    }

    public boolean isCustomTabsAllowed() {
        return Boolean.parseBoolean(store.getConfig("AllowUserCustomTabs", "TRUE"));
    }

    public boolean isAllRoomsShown() {
        return store.getBoolean("ShowAllRooms", true);
    }

    public void setMuteSoundOnCall(boolean value) {
        store.setConfigValue("mute_sound_when_on_a_call", ConfigManager.boolToString(value));
    }

    /**
     * Uses ForceLogoutTimerMobile, in minutes, when it is zero or more, and otherwise the table
     * value from getForceLogoutTimeoutMinutes. Only positive minutes are converted to
     * milliseconds; 0 and negative values pass through unchanged, and isSessionExpired treats both
     * as no timeout. Example: a mobile timer of -1 with index 1 gives 30, and 30 * 60 * 1000 = 1
     * 800 000 ms. A mobile timer of 0 is kept as 0 and does not fall back to the table.
     */
    public long getForceLogoutTimeoutMillis() {
        int forceLogoutTimer = getForceLogoutTimerMobile();
        if (forceLogoutTimer < 0) {
            forceLogoutTimer = getForceLogoutTimeoutMinutes();
        }

        return forceLogoutTimer > 0 ? forceLogoutTimer * 60 * 1000 : forceLogoutTimer;
    }

    public boolean isCalendarIntegrationEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnableCalendarIntegration", "TRUE"));
    }

    public boolean isSipUriDiallingEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnableSIPUriDialling", "TRUE"));
    }

    public void setNetworkRoute(String value) {
        store.setConfigValue("NetworkRoute", value);
    }

    public int getAutoAwayTime() {
        // The fallback follows Set_Status_Away_On_Inactive: when that reads true, including when
        // it is absent and so defaults to TRUE, the default is 1; otherwise it is 0. A value
        // stored by setAutoAwayTime wins over this default.
        String autoAwayTimeDefault = Boolean.parseBoolean(store.getConfig("Set_Status_Away_On_Inactive", "TRUE")) ? "1" : "0";
        return Integer.parseInt(store.getConfig("autoaway_time", autoAwayTimeDefault));
    }

    public boolean isCallPickupNotificationMuted() {
        return Boolean.parseBoolean(store.getConfig("call_pickup_notification_MUTED", "FALSE"));
    }

    public boolean isSpaceInfoFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("space_info_fte_started", "FALSE"));
    }

    public void setSpeakerNeverUsed(boolean value) {
        store.setConfigValue("never_use_speaker_enable", ConfigManager.boolToString(value));
    }

    public boolean isCcmcipUserInput() {
        return Boolean.parseBoolean(store.getConfig("ccmcip_user_input", "TRUE"));
    }

    public boolean isStartCallWithVideoAllowed() {
        // Even with StartCallWithVideo on, the result is false whenever JabberUtils reports a
        // cellular network. The answer can therefore change with the network while the setting
        // stays the same.
        return Boolean.parseBoolean(store.getConfig("StartCallWithVideo", "TRUE")) && !JabberUtils.isOnCellularNetwork();
    }

    public void setNotificationRingtone(int value) {
        store.setConfigValue("key_notification_ringtone", Integer.toString(value));
    }

    public String getBlockVersionBelow() {
        return store.getConfig("BlockVersionBelow", "");
    }

    public boolean isCiscoTelProtocolPermissionEnabled() {
        return Boolean.parseBoolean(store.getConfig("CiscoTelProtocolPermissionEnabled", "TRUE"));
    }

    public boolean isStartCallsWithVideoOverCellular() {
        return Boolean.parseBoolean(store.getConfig("StartCallsWithVideoOverCellular", "FALSE"));
    }

    public void setOverallLifecycleStatus(OverallLifecycle.OverallLifecycleStatus status) {
        store.setConfigValue("overall_lifecycle_status", status.toString());
    }

    public String getJabberPluginConfig() {
        return store.getConfig("jabber-plugin-config", "");
    }

    public boolean isTelemetryEnabled() {
        return Boolean.parseBoolean(store.getConfig("TelemetryEnabledUserPreference", "TRUE"));
    }

    public boolean isTelemetryAllowed() {
        // A forced-telemetry result from ChatSettings short-circuits the stored TelemetryEnabled
        // policy. This policy check is separate from the user preference that isTelemetryEnabled
        // reads.
        return ChatSettings.shouldForceTelemetry() || Boolean.parseBoolean(store.getConfig("TelemetryEnabled", "TRUE"));
    }

    public void setVoipOnMobileDataPolicyDisabled(boolean value) {
        store.setConfigValue("DisableVoipOnMobileDataPolicy", ConfigManager.boolToString(value));
    }

    public String getBrowserPluginCustomTabs() {
        return store.getConfig("key_browser_plugin_custom_tabs", "");
    }

    public boolean isCreateSpaceFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("create_space_fte_started", "FALSE"));
    }

    public boolean isUrlProvisionSucceeded() {
        return Boolean.parseBoolean(store.getConfig("KEY_IS_URL_PROVISION_SUCCEED", "FALSE"));
    }

    public void setReceiveCallsSounds(boolean value) {
        store.setConfigValue("receive_calls_sounds", ConfigManager.boolToString(value));
    }

    public String getCallForwardingName() {
        return store.getConfig("key_call_forwarding_name", "");
    }

    public boolean isDetailLogEnabled() {
        // With no stored value, detail logging defaults to on for a debuggable build of the
        // application and off otherwise. A value written by setDetailLogEnabled replaces that
        // default.
        return Boolean.parseBoolean(store.getConfig("detail_log_enable", JabberUtils.isDebuggable(JabberApplication.getApplication()) ? "TRUE" : "FALSE"));
    }

    public boolean isUseDataServicesOnly() {
        return Boolean.parseBoolean(store.getConfig("use_data_services_only", "FALSE"));
    }

    public void setReceiveCallsVibrations(boolean value) {
        store.setConfigValue("receive_calls_vibrations", ConfigManager.boolToString(value));
    }

    public String getCallForwardingNumber() {
        return store.getConfig("key_call_forwarding_number", "");
    }

    public boolean isVoicemailSentBoxDisabled() {
        return store.getBoolean("DisableVoicemailSentBox", false);
    }

    /** Whether policy limits the user to the people in the contact list. */
    public boolean isRestricted() {
        return store.getBoolean("RestrictToContactList", false);
    }

    /** Whether policy forbids recording a voice message to attach. */
    public boolean isRecordingDisabled() {
        return store.getBoolean("DisableVoicemailRecording", false);
    }

    public boolean isDetailedLoggingEnabled() {
        // The EnableDetailedLogging key is read first, with isDetailLogEnabled() as its default.
        // Java evaluates that argument on every call, so the detail_log_enable lookup runs even
        // when the key is set.
        return store.getBoolean("EnableDetailedLogging", isDetailLogEnabled());
    }

    public void setReceiveChatsSounds(boolean value) {
        store.setConfigValue("receive_chats_sounds", ConfigManager.boolToString(value));
    }

    public int getCallRingtone() {
        return Integer.parseInt(store.getConfig("key_call_ringtone", "0"));
    }

    public boolean isVoipOnMobileDataDisabledByUser() {
        return Boolean.parseBoolean(store.getConfig("disable_voip_on_mobile_data_by_user", "FALSE"));
    }

    public boolean isUsernameVerified() {
        return Boolean.parseBoolean(store.getConfig("KEY_USERNAME_VERIFIED", "FALSE"));
    }

    public void setReceiveChatsVibrations(boolean value) {
        store.setConfigValue("receive_chats_vibrations", ConfigManager.boolToString(value));
    }

    public String getCertAlias() {
        // Defaults to null rather than an empty string, so callers test the alias with
        // TextUtils.isEmpty, as hasCertificate does.
        return store.getConfig("cert_alias", null);
    }

    /** A client certificate is stored when its alias is. */
    public boolean hasCertificate() {
        // TextUtils.isEmpty is true for both null and empty text, so the null default of
        // getCertAlias counts as no certificate.
        return !android.text.TextUtils.isEmpty(getCertAlias());
    }

    public void setCertificateKept(boolean value) {
        store.setBoolean("certificate_kept", value);
    }

    public boolean isRootedDeviceDisallowed() {
        return Boolean.parseBoolean(store.getConfig("key_disallow_run_on_rooted_device", "FALSE"));
    }

    public boolean isVibrationOffOnCall() {
        return Boolean.parseBoolean(store.getConfig("turn_off_vibration_when_on_a_call", "TRUE"));
    }

    public void setReceiveRequestsSounds(boolean value) {
        store.setConfigValue("receive_requests_sounds", ConfigManager.boolToString(value));
    }

    public String getCrossLaunchBackSchema() {
        return String.valueOf(store.getConfig("CiscoTelProtocolCrossLaunchBackSchema", ""));
    }

    public boolean isScreenshotShownOnSwitch() {
        return store.getBoolean("DisplayScreenshotWhenSwitchApps", true);
    }

    public boolean isVideoMobileNetworksEnabled() {
        boolean startCallsWithVideoOverCellular = isStartCallsWithVideoOverCellular();
        // With no stored choice, video on mobile networks follows the
        // StartCallsWithVideoOverCellular policy, whose default is FALSE. That policy is read on
        // every call, even when video_mobile_networks_enabled is set.
        return Boolean.parseBoolean(store.getConfig("video_mobile_networks_enabled", ConfigManager.boolToString(startCallsWithVideoOverCellular)));
    }

    public void setReceiveRequestsVibrations(boolean value) {
        store.setConfigValue("receive_requests_vibrations", ConfigManager.boolToString(value));
    }

    public String getDvoCallbackNumber() {
        return store.getConfig("dvo_callback_number", "");
    }

    public boolean isCheckPresenceFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("check_presence_fte_started", "FALSE"));
    }

    public boolean isWaningRootDevice() {
        // Defaults to TRUE; setWaningRootDevice writes the same key.
        return Boolean.parseBoolean(store.getConfig("key_waning_root_device", "TRUE"));
    }

    public void setReceiveVoicemailsSounds(boolean value) {
        store.setConfigValue("receive_voicemails_sounds", ConfigManager.boolToString(value));
    }

    public int getDefaultAudioDevice() {
        // Defaults to device 1 when unset, and Integer.parseInt throws on any non-numeric stored
        // text.
        return Integer.parseInt(store.getConfig("default_audio_device", "1"));
    }

    public boolean isSendEcmFteStarted() {
        return Boolean.parseBoolean(OnboardingPrefs.getInstance().getString("key_send_ecm_fte_started", "FALSE"));
    }

    public boolean isWebExServer() {
        // Compares 1201 against the cached id from getLastAuthId, so the first call may run
        // loadAuthId and its fallback to PresenceServerType.
        return 1201L == getLastAuthId();
    }

    public void setReceiveVoicemailsVibrations(boolean value) {
        store.setConfigValue("receive_voicemails_vibrations", ConfigManager.boolToString(value));
    }

    public String getDefaultNetworkRoute() {
        return store.getConfig("DefaultNetworkRoute", "");
    }

    public boolean isConvertNumberToUriEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnableConvertNumberToURI", "TRUE"));
    }

    public void markAcVideoLayoutFteStarted() {
        OnboardingPrefs.getInstance().putString("ac_video_layout_fte_started", "TRUE");
    }

    public void setRegistrationMode(String value) {
        store.setConfigValue("registration_mode", value);
    }

    public boolean isCrossLaunchBackNotificationEnabled() {
        return Boolean.parseBoolean(store.getConfig("CiscoTelProtocolCrossLaunchBackNotificationEnabled", "TRUE"));
    }

    public void markAcVideoOnOffFteStarted() {
        OnboardingPrefs.getInstance().putString("ac_video_on_off_fte_started", "TRUE");
    }

    public void markRoomListFteStarted() {
        OnboardingPrefs.getInstance().putString("room_list_fte_started", "TRUE");
    }

    public String getEmmType() {
        // Returned as text; the default is the string 0, not a number.
        return store.getConfig("EMMType", "0");
    }

    public boolean isPrtEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnablePrt", "TRUE"));
    }

    public void setAccessiblePresenceIcon(boolean value) {
        store.setConfigValue("accessible_presence_icon", ConfigManager.boolToString(value));
    }

    public void setSearchInputType(String value) {
        store.setConfigValue("search_input_type", value);
    }

    public String getInvalidCertificateBehavior() {
        // Defaults to the text DEFAULT when no behavior is configured.
        return store.getConfig("InvalidCertificateBehavior", "DEFAULT");
    }

    public boolean isPrtEncryptionEnabled() {
        return Boolean.parseBoolean(store.getConfig("EnablePRTEncryption", "FALSE"));
    }

    public void markAllRoomFteStarted() {
        OnboardingPrefs.getInstance().putString("all_room_fte_started", "TRUE");
    }

    public void setSecurePhoneMode(boolean value) {
        // Writes upper-case TRUE or FALSE directly to OnboardingPrefs, and isSecurePhoneMode
        // parses it back with a FALSE default.
        OnboardingPrefs.getInstance().putString("is_secure_phone_mode", value ? "TRUE" : "FALSE");
    }

    public boolean isClickDetailLog() {
        return Boolean.parseBoolean(store.getConfig("is_click_detail_log", "FALSE"));
    }

    public boolean isFirstTimeLogin() {
        // Reads TRUE until markFirstTimeLoginDone writes FALSE; no method in this class sets it
        // back to TRUE.
        return Boolean.parseBoolean(store.getConfig("key_is_first_time_login", "TRUE"));
    }

    public void setAlternateCallbackNumber(boolean value) {
        store.setConfigValue("is_alternate_callback_num", ConfigManager.boolToString(value));
    }

    public void markSelfManagementFteStarted() {
        OnboardingPrefs.getInstance().putString("self_management_fte_started", "TRUE");
    }

    public long getLastAuthId() {
        // Loads lazily: a zero cache triggers loadAuthId, and a nonzero result stays cached for
        // the life of this object unless setLastAuthId replaces it. Later writes to last_authid
        // made directly in the store are therefore not seen here.
        if (0 == lastAuthId) {
            lastAuthId = loadAuthId();
        }

        return lastAuthId;
    }

    public boolean isForceDevicePin() {
        return Boolean.parseBoolean(store.getConfig("ForceDevicePin", "FALSE"));
    }

    public void setAltDvoCallbackNumber(String value) {
        store.setConfigValue("alt_dvo_callback_num", value);
    }

    public void setSelfViewShown(boolean value) {
        store.setConfigValue("show_self_view", ConfigManager.boolToString(value));
    }

    public String getNetworkRoute() {
        // When no route is stored, the default is the DefaultNetworkRoute value, which is itself
        // empty by default. getDefaultNetworkRoute is called on every read, because Java evaluates
        // the default argument first.
        return store.getConfig("NetworkRoute", getDefaultNetworkRoute());
    }

    public boolean isForceUpgradingOnMobile() {
        return store.getBoolean("ForceUpgradingOnMobile", false);
    }

    public void markEmoticonsAnimatedFteStarted() {
        OnboardingPrefs.getInstance().putString("emoticons_animated_fte_started", "TRUE");
    }

    public void setSendChatsSounds(boolean value) {
        store.setConfigValue("send_chats_sounds", ConfigManager.boolToString(value));
    }

    /**
     * Cloud mode means the account signed in to the cloud presence server (authenticator 1201).
     */
    public boolean isCloudMode() {
        return isWebExServer();
    }


    /**
     * A phone-only account signs in with the phone authenticator (2100) and has no presence server.
     */
    public boolean isPhoneOnlyMode() {
        return 2100L == getLastAuthId();
    }

    public boolean isOnPremises() {
        // Any account that is not in cloud mode counts as on premises, including the phone-only id
        // 2100 and the unknown id 0.
        return !isCloudMode();
    }


    /**
     * Comma-separated list of reset actions; parsed by the caller.
     */
    public String getResetPolicy() {
        return store.getConfig("ResetPolicy", "");
    }

    public boolean isBypassDisabled() {
        return store.getBoolean("DisableCredentialsBypass", false);
    }

    public boolean isCallLogEnabled() {
        return store.getBoolean("EnableCallHistory", true);
    }

    public boolean isCallLogHidden() {
        return store.getBoolean("HideCallHistory", false);
    }

    public boolean isLocked() {
        return store.getBoolean("LockedMode", false);
    }

    /** Whether the app may ask the user to rate it after a good call. */
    public boolean isRateAppEnabled() {
        return store.getBoolean("RateAppEnabled", true);
    }

    public boolean isDarkTextEnabled() {
        return store.getBoolean("dark_text_enabled", false);
    }

    public boolean isExtraMenuEnabled() {
        return store.getBoolean("EnableExtraMenu", false);
    }


    /**
     * A device under management reports its EMM type in its managed configuration.
     */
    public boolean isManagedConfig() {
        return !TextUtils.isEmpty(MDMLoader.getMdmValue(JabberConfigKeys.KEY_EMM_TYPE));
    }

    public boolean isMultiServiceEnabled() {
        return store.getBoolean("EnableMultiService", false);
    }

    public boolean isScreenshotBlockEnabled() {
        // Inverse of isScreenshotShownOnSwitch, whose default is true, so blocking is off unless
        // DisplayScreenshotWhenSwitchApps is set to false.
        return !isScreenshotShownOnSwitch();
    }


    /**
     * Sharing into the app follows the share cross-launch protocol.
     */
    public boolean isShareDisabled() {
        return !store.getCrossLaunchDelegate().isShareEnabled();
    }

    public boolean isSignoutAlert() {
        return store.getBoolean("signout_alert", false);
    }

    public boolean isStartOnCallerThread() {
        return store.getBoolean("start_on_caller_thread", false);
    }

    /** Teams mode is the messaging mode the server puts the account in (the same test as ChatSettings). */
    public boolean isTeamsEnabled() {
        return ChatSettings.isTeamsMode();
    }

    public void setCallStateDirty(boolean value) {
        // This setter and the others down to the end of the class that store flags use
        // store.setBoolean rather than setConfigValue with text.
        store.setBoolean("call_state_dirty", value);
    }

    public void setForcedSignedOut(boolean value) {
        store.setBoolean("forced_signed_out", value);
    }

    public void setProvisioned(boolean value) {
        store.setBoolean("provisioned", value);
    }

    public void setSignedInOnce(boolean value) {
        store.setBoolean("signed_in_once", value);
    }

    public void setSignInSource(String value) {
        // Stores the source text exactly as given, with no check.
        store.setConfigValue("sign_in_source", value);
    }

    public void setUseUcmCredentials(boolean value) {
        store.setBoolean("use_ucm_credentials", value);
    }

    public String getUcmServer() {
        return store.getConfig("UcmServer", "");
    }

    public String getUcmServerDevice() {
        return store.getConfig("UcmServerDevice", "");
    }

    public void setPhoneServiceReady(boolean value) {
        store.setBoolean("phone_service_ready", value);
    }
}
