/*
 * Names each settings screen and binds it to the class of the fragment that renders it.
 * SettingChildActivity.start passes fragmentName as an intent extra, and that activity
 * instantiates the fragment by this name. ResetPwdActivity picks a constant to match a credential
 * type.
 */
package com.cisco.jabber.setting;

import androidx.fragment.app.Fragment;

import com.cisco.jabber.im.chat.filetransfer.cachedfile.CachedFileListFragment;
import com.cisco.jabber.service.ecm.EcmAccountFragment;

public enum SettingId {
    sound_settings(SoundSettingsFragment.class),
    vibration_settings(VibrationSettingsFragment.class),
    status_settings(StatusSettingsFragment.class),
    display_settings(DisplaySettingsFragment.class),
    notification_settings(NotificationSettingFragment.class),
    notification_settings_teams_mode(NotificationSettingTeamsModeFragment.class),
    browser_plugin_settings(BrowserPluginSettingFragment.class),
    fileManager_settings(CachedFileListFragment.class),
    privacy_settings(BiometricSettingsFragment.class),

    network_setting(PreferredNetworkFragment.class),
    audio_and_video_settings(AudioVideoSettingsFragment.class),
    calling_options_settings(CallingOptionsFragment.class),
    call_forwarding_settings(CallForwardingFragment.class),
    snr_settings(SingleNumberReachFragment.class),
    conference_bridge_settings(ConferenceBridgeSettingFragment.class),
    call_pickup_settings(CallPickupSettingFragment.class),
    hunt_group_settings(HuntGroupSettingFragment.class),

    instant_messenger_settings(InstantMessengerSettingsFragment.class),
    instant_messenger_settings_teams_mode(TeamsIMAccountSettingFragment.class),
    internet_calling_settings(TelephonySettingFragment.class),
    voice_mail_settings(VoicemailSetupFragment.class),
    webex_meeting_settings(SettingsContainerFragment.class),
    ldap_settings(LdapSettingsFragment.class),
    ecm_settings(EcmAccountFragment.class),

    about_settings(AboutSettingsFragment.class),
    user_guide_settings(UserGuideFragment.class),

    configuration_settings(ConfigurationSettingsFragment.class),
    problem_reporting_settings(PRTFragment.class),
    send_feedback_to_cisco(SendFeedbackFragment.class),
    developer_options(DeveloperSettingsFragment.class);


    /**
     * Fully qualified class name from Class.getName, which is the form Fragment.instantiate loads
     * by reflection. Nested classes appear with a '$' in the name.
     */
    public final String fragmentName;

    /**
     * Class literals tie each constant to a real type at compile time, so a renamed or moved
     * fragment updates the stored name rather than failing at run time.
     */
    SettingId(Class<? extends Fragment> clz) {
        this.fragmentName = clz.getName();
    }
}
