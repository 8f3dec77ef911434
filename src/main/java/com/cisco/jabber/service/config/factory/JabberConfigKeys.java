/*
 * Holds the string names under which settings are stored in ConfigManager, and the delegates pass
 * these constants to getConfig and setConfigValue instead of spelling the names out. A constant's
 * value is the stored key itself. Changing it makes later reads look under a different name and
 * miss values saved under the old one. Some keys the delegates use are written as literals in the
 * delegates and are not declared here, e.g. "EdgeOnlyMode" and "voicemail_account_valid".
 */
package com.cisco.jabber.service.config.factory;

import androidx.annotation.Keep;

@Keep
public class JabberConfigKeys {
	public static final String IM_ENABLED = "im_enabled";
	public static final String KEY_SOW_ALL_ROOMS = "ShowAllRooms";

	public static final String IM_CUTANDPASTE_ENABLED = "IM_CutAndPaste_Enabled";
	public static final String ADDTIONAL_INFO = "Addtional_Info";

	public static final String KEY_DETAIL_LOG_ENABLE = "EnableDetailedLogging";
	public static final String KEY_SAVE_LOGS_TO_LOCAL = "SaveLogToLocal";

	public static final String KEY_PRT_LOG_SERVER_URI = "PrtLogServerUrl";

    public static final String KEY_DEFAULT_ACTION_OF_CONTACT_LIST= "DefaultActionOfContactList";
	public static final String ENABLE_HUNT_GROUP = "EnableHuntGroup";
	public static final String ENABLE_CALL_PICKUP = "EnableCallPickup";
	public static final String ENABLE_GROUP_PICKUP = "EnableGroupCallPickup";
	public static final String ENABLE_OTHER_PICKUP = "EnableOtherGroupPickup";

	/**
	 * Key strings mix styles: all-lowercase like this one, CamelCase, snake_case and hyphenated
	 * ones such as "jabber-plugin-config". A new constant must copy the stored spelling exactly
	 * rather than follow a naming scheme.
	 */
	public static final String ENABLE_LOCAL_ADDRESSBOOK_SEARCH = "enablelocaladdressbooksearch";
	public static final String KEY_MIC_AUTO_MUTE = "MuteAudioByDefault";
	public static final String KEY_DEFAULT_NETWORK_ROUTE = "DefaultNetworkRoute";
	/**
	 * A constant's name and its stored text can differ widely, as with "AllowUserCustomTabs" here.
	 * When tracing a stored setting, search for the string value, not the constant name.
	 */
	public static final String KEY_BROWSER_PLUGIN_ENABLED = "AllowUserCustomTabs";
	public static final String KEY_BROWSER_PLUGIN = "jabber-plugin-config";

	public static final String USE_SIP_FOR_MOBILES = "UseSIPforMobiles";
	public static final String START_CALLS_WITH_VIDEO_OVER_CELLULAR = "StartCallsWithVideoOverCellular";
	public static final String KEY_ALLOW_USER_CHANGE_NETWORK_ROUTE = "AllowUserChangeNetworkRoute";;
	public static final String LOCATION_ENABLED = "Location_Enabled";
	public static final String MEETINGS_ENABLED = "Meetings_Enabled";
	public static final String CALL_STATISTICS_ONSCREEN = "Call_Statistics_On_Screen";
	public static final String CALL_STATISTICS_LOGGER = "Call_Statistics_Logger";

	public static final String USER_EDITABLE_PROFILE = "User_Editable_Profile";
	public static final String ALLOW_VIEW_CONTACT_PHOTO = "Allow_View_Contact_Photo";
	public static final String VIEW_CONTACT_PHOTO = "View_Contact_Photo";
	public static final String CONTACT_LIST_REQUEST = "Contact_List_Request";
	public static final String LOCAL_ARCHIVE_ENABLED = "Local_Archive_Enabled";
	public static final String KEY_BOSHURL = "boshurl";
	public static final String KEY_XMPPJABBERCLUSTER = "xmppjabbercluster";
	public static final String KEY_ENABLE_SEND_LOGS_VIA_EMAIL = "EnableSendLogsViaEmail";
	/**
	 * Android push enabled
	 */
	public static final String ANDROID_PUSH_ENABLED = "FCM_Push_Notification_Enabled";
	public static final String ANDROID_PUSH_TERMINATING_ALERT = "UnreadMessageDeleteAlert";
	public static final String KEY_ENABLE_AUTO_SAVE_CHAT_SESSION = "RememberChatList";

	public static final String KEY_Reset_On_LogOut_On_Mobile = "ResetOnLogOutOnMobile";
	public static final String SSOORGDOMAIN = "SsoOrgDomain";
	public static final String KEY_DISALLOW_ROOTED_DEVICE = "disallow-jailbreak-device";
	public static final String KEY_EMM_TYPE = "EMMType";
	/**
	 * Another split between name and value: these two are stored under "CC_MODE" and "FIPS_MODE".
	 */
	public static final String KEY_MDM_CC_ENABLED = "CC_MODE";
	public static final String KEY_MDM_FIPS_ENABLED = "FIPS_MODE";
	
	public static final String KEY_FORCE_UPGRADING_ON_MOBILE = "ForceUpgradingOnMobile";
	/**
	 * The plain and _32 upgrade keys are independent entries, so writing one leaves the other
	 * unchanged.
	 */
	public static final String AUTOUPGRADE_ANDROID = "Upgrade_Android";
	public static final String AUTOUPGRADE_ANDROID_32 = "Upgrade_Android_32";
	public static final String KEY_SET_STATUS_AWAY_ON_INACTIVE = "Set_Status_Away_On_Inactive";
	/**
	 * Read by PhoneConfigDelegate.isGlobalPhoneServiceErrorOnMobile with default "FALSE", so only
	 * a stored "true" in any letter case turns it on.
	 */
	public static final String KEY_DISPLAY_GLOBAL_PHONE_SERVICE_ERROR = "GlobalPhoneServiceErrorOnMobile";
	
    public static final String ADMIN_CONFIGURED_BOT = "AdminConfiguredBot";
    public static final String WHITE_LIST_BOT = "WhitelistBot";

	/**
	 * KEY_USER_DATA_COLLECTIONS and KEY_TELEMETRY_ENABLED are separate entries,
	 * "TelemetryEnabledUserPreference" and "TelemetryEnabled".
	 */
	public static final String KEY_USER_DATA_COLLECTIONS = "TelemetryEnabledUserPreference";
	public static final String KEY_TELEMETRY_APP_TYPE = "TelemetryAppType";
	public static final String KEY_TELEMETRY_ENABLED = "TelemetryEnabled";
	public static final String KEY_TELEMETRY_CUSTOMERID = "TelemetryCustomerID";

	public static final String KEY_ENABLE_CONVERT_NUMBER_TO_URI = "EnableConvertNumberToURI";
	public static final String KEY_ENABLE_PRT = "EnablePrt";
	public static final String KEY_ENABLE_PRT_ENCRYPTION = "EnablePRTEncryption";
	public static final String KEY_ENABLE_SIPURI_DIALLING = "EnableSIPUriDialling";
	public static final String KEY_ENABLE_SIP_SERVER_REFLECT_IP = "EnableSIPServerReflectIP";
	public static final String KEY_SHOW_ON_MOBILE = "ShowIconWhenMobile";
	public static final String KEY_DISPLAY_SCREENSHOT_WHEN_SWITCH_APPS = "DisplayScreenshotWhenSwitchApps";
	public static final String KEY_FORCE_DEVICE_PIN = "ForceDevicePin";
	public static final String KEY_SERVICES_DOMAIN = "ServicesDomain";
	public static final String KEY_CACHE_PASSWORD_MOBILE = "CachePasswordMobile";
	public static final String KEY_MINIMUM_CHARACTER_QUERY = "MinimumCharacterQuery";
    public static final String KEY_START_CALL_WITH_VIDEO = "StartCallWithVideo";
	public static final String KEY_SHOW_OFFLINE_CONTACTS = "ShowOfflineContacts";
	public static final String KEY_BLOCK_VERSION_UNDER = "BlockVersionBelow";
	public static final String KEY_DISABLE_VOICEMAIL_SENT_BOX = "DisableVoicemailSentBox";
	
	public static final String KEY_FORCE_LOG_OUT_TIMER = "ForceLogoutTimerMobile";

    public static final String ENABLE_E911_ONPREM_LOCATION_POLICY = "EnableE911OnPremLocationPolicy";
    public static final String ENABLE_E911_EDGE_LOCATION_POLICY = "EnableE911EdgeLocationPolicy";
	/**
	 * isE911Enabled tests only whether this value is non-empty, and getE911NotificationUrl returns
	 * the URL text unchanged.
	 */
	public static final String KEY_E911_NOTIFICATION_URL = "E911NotificationURL";

	public static final String KEY_ENABLE_FORWARD_VOICEMAIL = "ForwardVoicemail";

	public static final String KEY_VOICESERVICES_DOMAIN = "VoiceServicesDomain";
	/**
	 * Only presence matters to hasUserBridgeUriAdmin: any non-empty value makes it true.
	 */
	public static final String KEY_USER_BRIDGE_URI_ADMIN = "UserBridgeUriAdmin";
	/**
	 * 	Calendar integration
	 */
	public static final String KEY_ENABLE_CALENDAR_INTEGRATION = "EnableCalendarIntegration";
	/**
	 * This key and its Origin twin are distinct stored entries, so setting one leaves the other as
	 * it was.
	 */
	public static final String LOAD_NATIVE_CONTACT_FOR_PHONEONLY = "EnableLoadAddressBook";
    public static final String LOAD_NATIVE_CONTACT_FOR_PHONEONLY_ORIGIN = "EnableLoadAddressBookOrigin";

	/**
	 * This is a different key from the "EdgeOnlyMode" literal that
	 * PhoneConfigDelegate.isCiscoEdgeOnly reads, so setting one does not affect the other.
	 */
	public static final String KEY_CHROMEBOOK_EDGE_ONLY = "ChromeBookEdgeOnlyMode";

	// cross launch key
	public static final String KEY_CROSS_LAUNCH_ENABLE_STATUS_PROTOCOL = "EnableStatusProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_PROVISION_PROTOCOL = "EnableProvisionProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_SHARE_PROTOCOL = "EnableShareProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_IMTO_PROTOCOL = "EnableIMTOProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_IM_PROTOCOL = "EnableIMProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_XMPP_PROTOCOL = "EnableXMPPProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_SIP_PROTOCOL = "EnableSIPProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_JABBERPHONE_PROTOCOL = "EnableJabberPhoneProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_TEL_PROTOCOL = "EnableTelProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_CLICKTOCALL_PROTOCOL = "EnableClickToCallProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_CISCOTEL_PROTOCOL = "EnableCiscoTelProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_CISCOIM_PROTOCOL = "EnableCiscoIMProtocol";
	public static final String KEY_CROSS_LAUNCH_ENABLE_CISCOCHAT_PROTOCOL = "EnableCiscoChatProtocol";
	public static final String KEY_CROSS_LAUNCH_DISABLE_ALL = "DisableCrossLaunch";

	public static final String KEY_CROSS_LAUNCH_BACK_SCHEMA = "CiscoTelProtocolCrossLaunchBackSchema";
	public static final String KEY_ENABLE_CROSS_LAUNCH_BACK_NOTIFICATION = "CiscoTelProtocolCrossLaunchBackNotificationEnabled";;
    public static final String KEY_ENABLE_CISCOTEL_PROTOCOL_PERMISSION = "CiscoTelProtocolPermissionEnabled";

    /**
     * Limits come in pairs, one RateLimit key and one TimeLimit key per protocol name. A new
     * protocol needs both constants to keep the pairing.
     */
    public static final String KEY_CROSS_LAUNCH_PRESENCE_PTOTOCOL_RATE_LIMIT = "PresenceProtocolRateLimit";
	public static final String KEY_CROSS_LAUNCH_PRESENCE_PROTOCOL_TIME_LIMIT = "PresenceProtocolTimeLimit";
	public static final String KEY_CROSS_LAUNCH_PROFILE_PROTOCOL_RATE_LIMIT = "ProfileProtocolRateLimit";
	public static final String KEY_CROSS_LAUNCH_PROFILE_PROTOCOL_TIME_LIMIT = "ProfileProtocolTimeLimit";
	public static final String KEY_CROSS_LAUNCH_PROVISION_PROTOCOL_RATE_LIMIT = "ProvisionProtocolRateLimit";
	public static final String KEY_CROSS_LAUNCH_PROVISION_PROTOCOL_TIME_LIMIT = "ProvisionProtocolTimeLimit";
	public static final String KEY_CROSS_LAUNCH_SHARE_PROTOCOL_RATE_LIMIT = "ShareProtocolRateLimit";
	public static final String KEY_CROSS_LAUNCH_SHARE_PROTOCOL_TIME_LIMIT = "ShareProtocolTimeLimit";
	public static final String KEY_CROSS_LAUNCH_TELEPHONY_PROTOCOL_RATE_LIMIT = "TelephonyProtocolRateLimit";
	public static final String KEY_CROSS_LAUNCH_TELEPHONY_PROTOCOL_TIME_LIMIT = "TelephonyProtocolTimeLimit";
	public static final String KEY_CROSS_LAUNCH_ADDCONTACT_PROTOCOL_RATE_LIMIT = "AddContactProtocolRateLimit";
	public static final String KEY_CROSS_LAUNCH_ADDCONTACT_PROTOCOL_TIME_LIMIT = "AddContactProtocolTimeLimit";
	public static final String KEY_DISABLE_VOIP_ON_MOBILE_DATA_POLICY = "DisableVoipOnMobileDataPolicy";
	/**
	 * Read with default "TRUE", so media statistics stay on until a value other than "true" is
	 * stored.
	 */
	public static final String KEY_ENABLEMEDIASTATISTICS = "EnableMediaStatistics";

	public static final String KEY_THIRD_PARTY_VPN_SUPPORT = "ThirdPartyVPN";
	/**
	 * Read by isDualVpnSupportEnabled with default "FALSE", so an absent key leaves dual VPN
	 * support off.
	 */
	public static final String KEY_DUAL_VPN_SUPPORT_ENABLE = "EnableDualVPNSupport";
	public static final String KEY_LOCAL_AUTHENTICATION_WITH_BIOMETRICS = "LocalAuthenticationWithBiometrics";

	/**
	 * Free text that PhoneConfigDelegate writes and reads back unchanged; an absent key reads as
	 * "".
	 */
	public static final String KEY_KEYPAD_PREVIOUS_INPUT = "previous_keypad_input";
	public static final String KEY_KEYPAD_PREVIOUS_NUM = "previous_keypad_number";

	/**
	 * PhoneConfigDelegate reads both telephony flags with default "FALSE", so either one is off
	 * until a "true" is stored.
	 */
	public static final String TELEPHONY_ENABLED = "Telephony_Enabled";
	public static final String TELEPHONY_P2P_ENABLED = "Telephony_P2P_Enabled";
	/**
	 * VoicemailConfigDelegate reads this flag with default "FALSE".
	 */
	public static final String VOICEMAIL_ENABLED = "Voicemail_Enabled";

	/**
	 * The fallback in getVoicemailServer, consulted only when VVM_Mailstore_Server_0 holds an
	 * empty value.
	 */
	public static final String VOICEMAIL_PRIMARY_SERVER = "VoicemailPrimaryServer";
	public static final String VVM_SECURE_ATTACHMENT_POLICY = "VVM_Secure_Attachments_Policy";

	/**
	 * The two customize keys default differently: the voicemail one is read with "TRUE" and the
	 * phone one with "FALSE". Both are compared case-insensitively against "TRUE" and also depend
	 * on the manual-login flag.
	 */
	public static final String CUSTOMIZE_VOICEMAIL_SERVER = "Customize_Voicemail_Server";
	public static final String CUSTOMIZE_PHONE_SERVER = "Customize_Phone_Server";
	public static final String CUSTOMIZE_RECEIVED_SCREENCAPTURE_PATH = "Customize_Received_ScreenCapture_Path";
	/**
	 * Both credential-source keys are returned to callers as raw strings, with "" when absent and
	 * no parsing.
	 */
	public static final String VOICEMAILSERVICE_USECREDENTIALSFROM = "VoiceMailService_UseCredentialsFrom";
	public static final String PHONESERVICE_USECREDENTIALSFROM = "PhoneService_UseCredentialsFrom";

	/**
	 * setTftpServer writes all three TFTP keys with the same value, while getTftpServer and the
	 * phone-only check in isCustomizePhoneServer read TftpServer1 alone.
	 */
	public static final String TFTPSERVER1 = "TftpServer1";
	public static final String TFTPSERVER2 = "TftpServer2";
	public static final String TFTPSERVER3 = "TftpServer3";
	
	public static final String IP_MODE = "IP_MODE";
	
	/**
	 * These follow the same rule as the TFTP trio: setCcmcipServer fills all three, and
	 * getCcmcipServer reads CcmcipServer1.
	 */
	public static final String CCMCIPSERVER1 = "CcmcipServer1";
	public static final String CCMCIPSERVER2 = "CcmcipServer2";
	public static final String CCMCIPSERVER3 = "CcmcipServer3";
	
	public static final String MEETING_SERVER_ADDRESS = "Meeting_Server_Address";
	public static final String MEETING_SERVER_ADDRESS_BACKUP = "Meeting_Server_Address_Backup";
	public static final String MEETING_SERVER_ADDRESS_BACKUP2 = "Meeting_Server_Address_Backup2";
	public static final String MEETINGSERVICE_USECREDENTIALSFROM = "MeetingService_UseCredentialsFrom";

	/**
	 * First choice in getVoicemailServer, so a non-empty value here also makes
	 * isVoicemailModeProvisioned true.
	 */
	public static final String VVM_MAILSTORE_SERVER_0 = "VVM_Mailstore_Server_0";
	public static final String VVM_MAILSTORE_SERVER_1 = "VVM_Mailstore_Server_1";

	public static final String INVALID_CERTIFICATE_BEHAVIOUR = "InvalidCertificateBehavior";

	public static final String PRESENCEDOMAIN = "PresenceDomain";
	public static final String CUP_PRESENCE_SERVER = "PresenceServerAddress";
	public static final String DISCOVERED_PRESENCE_SERVER_TYPE = "DiscoveredPresenceServerType";
	public static final String WEBEX_PRESENCE_SERVER = "PresenceServerUrl";

	public static final String PRESENCE_ENABLED = "Presence_Enabled";

	/**
	 * PhoneConfigDelegate.setDirectoryLocation writes this value as given, and setDeviceType does
	 * the same for DeviceType below.
	 */
	public static final String DIRECTORY_LOCATION = "DirectoryLocation";
	public static final String PCHAT_MOBILE_ENABLED = "Persistent_Chat_Mobile_Enabled";

	public static final String CTISERVER1 = "CtiServer1";
	public static final String CTISERVER2 = "CtiServer2";
	public static final String CTISERVER3 = "CtiServer3";
	public static final String KEY_DEVICE_TYPE = "DeviceType";

}
