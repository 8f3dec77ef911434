/*
 * Reads and writes meeting settings in the config store: a server address with two backups, the
 * site URL, an SSO site marker, an account-valid flag and feature flags. Account validity is
 * stored as "any non-empty value". The SSO check compares the stored SSO site with the current
 * site URL, so after setSiteUrl changes the URL, isSsoMeetingSite is false until setSsoMeetingSite
 * records the new one.
 */
package com.cisco.jabber.service.config.delegate;

import android.text.TextUtils;

import java.util.ArrayList;

import app.config.ConfigManager;

public class MeetingConfigDelegate {
    private final ConfigManager configStore;

    public MeetingConfigDelegate(ConfigManager store) {
        configStore = store;
    }

    public String getCredentialsSource() {
        return configStore.getConfig("MeetingService_UseCredentialsFrom", "");
    }

    /**
     * Returns the first non-empty of primary, backup and second backup, or "" when all are empty.
     * Example: primary "" and backup "b" gives "b", and the second backup is never read.
     */
    public String getServerAddress() {
        String meetingServer = configStore.getConfig("Meeting_Server_Address", "");
        if (TextUtils.isEmpty(meetingServer)) {
            meetingServer = configStore.getConfig("Meeting_Server_Address_Backup", "");
            if (TextUtils.isEmpty(meetingServer)) {
                meetingServer = configStore.getConfig("Meeting_Server_Address_Backup2", "");
            }
        }
        return meetingServer;
    }

    /**
     * Same priority order as getServerAddress, skipping empty entries; duplicates are kept, and
     * the list is empty when none is set.
     */
    public ArrayList<String> getServerAddresses() {
        final ArrayList<String> addresses = new ArrayList<>();
        String meetingServer = configStore.getConfig("Meeting_Server_Address", "");
        if (!TextUtils.isEmpty(meetingServer)) {
            addresses.add(meetingServer);
        }
        meetingServer = configStore.getConfig("Meeting_Server_Address_Backup", "");
        if (!TextUtils.isEmpty(meetingServer)) {
            addresses.add(meetingServer);
        }
        meetingServer = configStore.getConfig("Meeting_Server_Address_Backup2", "");
        if (!TextUtils.isEmpty(meetingServer)) {
            addresses.add(meetingServer);
        }
        return addresses;
    }

    public String getSiteUrl() {
        return configStore.getConfig("Meeting_Site_Url", "");
    }

    /**
     * An empty site URL returns false up front, so an unset SSO marker cannot match an unset site
     * URL.
     */
    public boolean isSsoMeetingSite() {
        String siteUrl = getSiteUrl();
        if (TextUtils.isEmpty(siteUrl)) {
            return false;
        }
        return configStore.getConfig("sso_meeting_site", "").equals(siteUrl);
    }

    /**
     * Any non-empty value counts as valid, not only "TRUE".
     */
    public boolean isMeetingAccountValid() {
        return !TextUtils.isEmpty(configStore.getConfig("meeting_account_valid", ""));
    }

    /**
     * The default is FALSE; the check is case-insensitive "true" through Boolean.parseBoolean.
     */
    public boolean isMeetingsEnabled() {
        return Boolean.parseBoolean(configStore.getConfig("Meetings_Enabled", "FALSE"));
    }

    /**
     * Invalid is stored as "" rather than "FALSE", because isMeetingAccountValid tests emptiness
     * and would read "FALSE" as valid.
     */
    public void setMeetingAccountValid(boolean isValid) {
        if (isValid) {
            configStore.setConfigValue("meeting_account_valid", "TRUE");
        } else {
            configStore.setConfigValue("meeting_account_valid", "");
        }
    }

    public void setSsoMeetingSite(String siteUrl) {
        configStore.setConfigValue("sso_meeting_site", siteUrl);
    }

    public void setSiteUrl(String siteUrl) {
        configStore.setConfigValue("Meeting_Site_Url", siteUrl);
    }

    /**
     * The meeting site shown for a valid meeting account.
     */
    public String getMeetingDisplayName() {
        return getSiteUrl();
    }

    public boolean isWebexMeetingPresenceEnabled() {
        return Boolean.parseBoolean(configStore.getConfig("EnableWebexMeetingPresence", "FALSE"));
    }
}
