/*
 * Reads and writes voicemail settings as string entries in a shared ConfigManager. The server
 * lookup prefers VVM_Mailstore_Server_0 and falls back to VoicemailPrimaryServer, and the
 * provisioning check uses that same lookup. Account validity is stored as "TRUE" or an empty
 * string and is read back as non-empty versus empty.
 */
package com.cisco.jabber.service.config.delegate;

import android.text.TextUtils;

import app.config.ConfigManager;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.factory.JabberConfigKeys;

public class VoicemailConfigDelegate {


    private final ConfigManager store;

    public VoicemailConfigDelegate(ConfigManager store) {
        this.store = store;
    }

    public String getVoicemailCredentialsSource() {
        return store.getConfig(JabberConfigKeys.VOICEMAILSERVICE_USECREDENTIALSFROM, "");
    }

    /**
     * Example: a mailstore server 0 of "" with a primary of "vm1" returns "vm1". If server 0 is
     * set, the primary server is ignored even when it is also set.
     */
    public String getVoicemailServer() {
        String voiceMailServer = store.getConfig(JabberConfigKeys.VVM_MAILSTORE_SERVER_0, "");
        if (TextUtils.isEmpty(voiceMailServer))
        {
            voiceMailServer = store.getConfig(JabberConfigKeys.VOICEMAIL_PRIMARY_SERVER, "");
        }

        return voiceMailServer;
    }

    /**
     * Any non-empty stored value counts as valid, not only "TRUE". setVoicemailAccountValid(false)
     * stores "", so this then returns false.
     */
    public boolean isVoicemailAccountValid() {
        return !TextUtils.isEmpty(store.getConfig("voicemail_account_valid", ""));
    }

    /**
     * Defaults to "TRUE" when absent, the opposite of the phone server's default. An unset key
     * therefore permits customizing whenever the settings delegate reports manual login.
     */
    public boolean isCustomizeVoicemailServer() {
        return store.getConfig(JabberConfigKeys.CUSTOMIZE_VOICEMAIL_SERVER, "TRUE").equalsIgnoreCase("TRUE")
                && store.getSettingsDelegate().isManualLogin();
    }

    public boolean isVoicemailEnabled() {
        return Boolean.parseBoolean(store.getConfig(JabberConfigKeys.VOICEMAIL_ENABLED, "FALSE"));
    }

    public void setVoicemailAccountValid(boolean valid) {
        if (valid) {
            store.setConfigValue("voicemail_account_valid", "TRUE");
        } else {
            store.setConfigValue("voicemail_account_valid", "");
        }
    }

    /**
     * This value reaches getVoicemailServer only while VVM_Mailstore_Server_0 is empty.
     */
    public void setVoicemailPrimaryServer(String value) {
        store.setConfigValue(JabberConfigKeys.VOICEMAIL_PRIMARY_SERVER, value);
    }

    public void setVvmSecureAttachmentsPolicy(String value) {
        store.setConfigValue(JabberConfigKeys.VVM_SECURE_ATTACHMENT_POLICY, value);

    }

    public String getUsername() {
        return store.getConfig("VoiceMailService_Username", "");
    }


    /**
     * Voicemail is provisioned once a voicemail server is known.
     */
    public boolean isVoicemailModeProvisioned() {
        return !TextUtils.isEmpty(getVoicemailServer());
    }
}
