/*
 * Reads and writes contact-related settings in ConfigManager by string key. Values are stored as
 * strings, each read has a default, and booleans and ints are parsed on every read. Three values
 * are cached in fields: showPhoto, loaded at construction and at sign-in; adminConfiguredBots,
 * loaded at sign-in and on a matching ConfigChangedEvent and cleared at sign-out; and
 * presenceFlag, set only by refreshPresenceFlag. The constructor registers the delegate as a
 * primary-service listener so the sign-in and sign-out callbacks arrive. Some reads go through
 * JcfServiceManager's config manager rather than the injected one.
 */
package com.cisco.jabber.service.config.delegate;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import android.text.TextUtils;

import app.config.ConfigManager;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceRequestAction;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.PrimaryServiceLifecycle;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

public class ContactConfigDelegate implements PrimaryServiceLifecycle.PrimaryServiceListener {

    private final ConfigManager config;
    /**
     * Null until the first sign-in, so getAdminConfiguredBots can return null before then.
     */
    private Set<String> adminConfiguredBots;
    /**
     * Null until loadExpanseGroupStatus or getExpanseGroupStatus sets it.
     */
    private Set<String> expanseGroupStatus;
    /**
     * In memory only and never persisted, so it is false again in each new instance.
     */
    private boolean offlineContactsEnabled;
    private boolean showPhoto;
    /**
     * True when telephony is disabled, as of the last refreshPresenceFlag call. While true,
     * offline contacts are hidden.
     */
    private boolean presenceFlag;

    /**
     * Constructor
     *
     * @param config configuration manager
     */
    public ContactConfigDelegate(ConfigManager config) {
        this.config = config;
        JcfServiceManager.getInstance().getSystemServiceManager().getPrimaryServiceLifecycle()
                .addPrimaryServiceListener(this);

        loadShowPhoto();
    }

    /**
     * gets telephony service view contact photo config
     */
    private boolean isViewContactPhoto() {
        String viewPhoto = config.getConfig("View_Contact_Photo", "");
        // An unset or empty value counts as allowed. Otherwise only the exact string "1" is true,
        // so "0" or "yes" gives false.
        return !TextUtils.isEmpty(viewPhoto) ? viewPhoto.equals(Integer.toString(1)) : true;
    }

    private Set<String> loadAdminConfiguredBots() {
        String adminConfiguredBotString =
                config.getConfig("AdminConfiguredBot", "");
        return ContactUtils.splitToSet(adminConfiguredBotString);
    }

    private void loadShowPhoto() {
        // Boolean.parseBoolean accepts "true" in any case. The default "TRUE" therefore shows
        // photos, and any other stored text hides them.
        showPhoto =
                Boolean.parseBoolean(config.getConfig("show_photo", "TRUE"));
    }

    /**
     * Returns whether to display photo in Jabber
     *
     * @return {@code true} if the photo should be shown, {@code false} otherwise.
     */
    private boolean shouldShowPhoto() {
        boolean showPhoto = this.showPhoto;

        // Outside cloud mode the cached user setting is returned. Example: in cloud mode with
        // Allow_View_Contact_Photo "0", presence not server-managed and View_Contact_Photo "0",
        // this returns false even when show_photo is true.
        if (config.getSettingsDelegate().isCloudMode()) {

            if (isViewContactPhotoAllowed()) {
                showPhoto = this.showPhoto;
            } else {
                showPhoto = isViewContactPhoto();
            }
        }

        return showPhoto;
    }

    public boolean isSortingContactMethodOne() {
        return this.getSortingContactMethod() == 1;
    }

    public boolean isLdapAccountTipDismissed() {
        return Boolean.parseBoolean(config.getConfig("key_dismiss_ldap_account_tip",
                "FALSE"));
    }

    public void loadExpanseGroupStatus() {
        this.expanseGroupStatus = config.getStringSet("expanse_group_status");
    }

    public void saveExpanseGroupStatus() {
        // Writes the current field, which is still null if neither load nor get has run.
        config.setStringSet("expanse_group_status", this.expanseGroupStatus);
    }

    /**
     * Set expanse_group_initialized config value
     */
    public void setExpanseGroupInitialized(boolean expanseGroupInitialized) {
        config.setConfigValue("expanse_group_initialized",
                String.valueOf(expanseGroupInitialized));
    }

    /**
     * Set show_photo config value
     */
    public void setShowPhoto(boolean showPhoto) {
        // Persisted and then cached, so shouldShowPhoto sees the new value without waiting for the
        // next sign-in reload.
        config.setConfigValue("show_photo", ConfigManager.boolToString(showPhoto));
        this.showPhoto = showPhoto;
    }

    public void setOfflineContactsEnabled(boolean enabled) {
        this.offlineContactsEnabled = enabled;
    }

    public void setSelfAvatar(String avatar) {
        config.setConfigValue("key_self_avatar", avatar);
    }

    public void setSelfDisplayName(String displayName) {
        config.setConfigValue("key_self_display_name", displayName);
    }

    public void setShowContactInNative(boolean isShow) {
        config.setConfigValue("SHOW_CONTACT_IN_NATIVE", ConfigManager.boolToString(isShow));
    }

    public void setShowOfflineContact(boolean isShow) {
        config.setConfigValue("show_offline_contact", ConfigManager.boolToString(isShow));
    }

    public void setSortingContactMethod(int method) {
        config.setConfigValue("sorting_contact_method", String.valueOf(method));
    }

    /**
     * Sets whether the LDAP account tip is dismissed
     */
    public void setLdapAccountTipDismissed(boolean tipsDismissed) {
        config.setConfigValue("key_dismiss_ldap_account_tip",
                String.valueOf(tipsDismissed));
    }

    /**
     * Set presence flag
     */
    public void refreshPresenceFlag() {
        // Read through the global config manager's IM delegate, not the injected config. Callers
        // must invoke this after telephony settings change for isOfflineContactsVisible to follow.
        this.presenceFlag = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled();
    }

    public Set<String> getExpanseGroupStatus() {
        if (expanseGroupStatus == null) {
            // Created lazily, and the live field is returned, so changes made by the caller are
            // what saveExpanseGroupStatus later writes.
            expanseGroupStatus = new HashSet<>();
        }
        return expanseGroupStatus;
    }

    public int getMinimumCharacterQuery() {
        String minimumCharacterQuery =
                JcfServiceManager.getInstance().getConfigManager()
                        .getConfig("MinimumCharacterQuery", "1");
        // Integer.parseInt throws NumberFormatException for a non-numeric stored value. An unset
        // value gives 1.
        return Integer.parseInt(minimumCharacterQuery);
    }

    public String getSelfAvatar() {
        return config.getConfig("key_self_avatar", "");
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        if (adminConfiguredBots != null) {
            // The set is cleared in place rather than set to null, so any reference a caller got
            // from getAdminConfiguredBots also becomes empty.
            adminConfiguredBots.clear();
        }
    }

    /**
     * Retrieves Presence Request Action Option(PromptAll/AutoAcceptAll/AutoAcceptInternal/DenyAll)
     * of Contact_List_Request.
     *
     * @return Presence Request Action Option for Contact_List_Request, AutoAcceptAll for an
     * unrecognized value, or null if not set.
     */
    public PresenceRequestAction getPresenceRequestAction() {
        String contactListRequest =
                config.getConfig("Contact_List_Request",
                        "");
        PresenceRequestAction presenceRequestAction = null;
        // An unset or empty value returns null. Matching is exact and case-sensitive against the
        // enum names, so "promptall" falls to the else branch and becomes AutoAcceptAll.
        if (!TextUtils.isEmpty(contactListRequest)) {
            if (contactListRequest.equals(PresenceRequestAction.AutoAcceptAll.toString())) {
                presenceRequestAction = PresenceRequestAction.AutoAcceptAll;
            } else if (contactListRequest.equals(PresenceRequestAction.AutoAcceptInternal
                    .toString())) {
                presenceRequestAction = PresenceRequestAction.AutoAcceptInternal;
            } else if (contactListRequest.equals(PresenceRequestAction.PromptAll.toString())) {
                presenceRequestAction = PresenceRequestAction.PromptAll;
            } else if (contactListRequest.equals(PresenceRequestAction.DenyAll.toString())) {
                presenceRequestAction = PresenceRequestAction.DenyAll;
            } else {
                presenceRequestAction = PresenceRequestAction.AutoAcceptAll;
            }
        }
        return presenceRequestAction;
    }

    public Set<String> getAdminConfiguredBots() {
        return adminConfiguredBots;
    }

    public String getSelfDisplayName() {
        return config.getConfig("key_self_display_name", "");
    }

    public int getSortingContactMethod() {
        String sortingContactMethod =
                config.getConfig("sorting_contact_method",
                        "0");
        // Defaults to 0. A non-numeric value throws NumberFormatException, and
        // isSortingContactMethodOne throws with it.
        return Integer.parseInt(sortingContactMethod);
    }

    public Set<String> getWhitelistBots() {
        String whitelistBotString =
                config.getConfig("WhitelistBot", "");
        // Parsed again on every call, unlike the admin bot set, which is cached.
        return ContactUtils.splitToSet(whitelistBotString);
    }

    public boolean isUserEditableProfile() {
        // Always false outside cloud mode. In cloud mode an unset value defaults to editable.
        if (config.getSettingsDelegate().isCloudMode()) {

            String userEditable = config.getConfig("User_Editable_Profile", "TRUE");
            return Boolean.parseBoolean(userEditable);
        }
        return false;
    }

    /**
     * gets telephony service allow view contact photo config
     */
    public boolean isViewContactPhotoAllowed() {
        // Returns true outside cloud mode or when presence is server-managed. Otherwise it returns
        // true only for the exact value "1": in cloud mode an unset value gives "" and so false.
        return config.getSettingsDelegate().isCloudMode() && !isPresenceManagedByServer()
                ? config.getConfig("Allow_View_Contact_Photo", "").equals(Integer.toString(1)) : true;
    }

    /**
     * Checks if expanse group has initialized
     */
    public boolean isExpanseGroupInitialized() {
        return Boolean.parseBoolean(config.getConfig("expanse_group_initialized", "FALSE"));
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        // Reloaded at sign-in so the cache reflects the signed-in user's stored value.
        loadShowPhoto();
        adminConfiguredBots = loadAdminConfiguredBots();
        // refresh the admin configured bot config value
        JcfServiceManager.getInstance().getConfigManager().refreshConfig("AdminConfiguredBot");
    }

    public boolean isCapabilityEnabled() {
        return config.getImDelegate().isImEnabled();
    }

    /**
     * Checks whether contact photos should be displayed in contact list.
     */
    public boolean isPhotoVisible() {
        // Follows the user setting, except in cloud mode when viewing is not allowed, where
        // View_Contact_Photo decides.
        return shouldShowPhoto();
    }

    /**
     * Checks whether contacts should be loaded from local address book.
     *
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public boolean isLoadAddressBookEnabled() {
        // equalsIgnoreCase means "true" or "TRUE" enables this. Any other text, such as "1",
        // disables it.
        return (JcfServiceManager.getInstance().getConfigManager().getConfig(
                "EnableLoadAddressBook", "TRUE").equalsIgnoreCase("TRUE"));

    }

    /**
     * Checks whether local address book search is enabled.
     *
     * @return {@code true} if true, {@code false} otherwise
     */
    public boolean isLocalAddressBookSearchEnabled() {
        return JcfServiceManager.getInstance().getConfigManager().getConfig(
                "enablelocaladdressbooksearch", "TRUE").equalsIgnoreCase("TRUE");

    }

    public boolean isLocalSearchRestricted() {
        // Search is restricted when either the address-book search or the address-book load is
        // disabled.
        return !isLocalAddressBookSearchEnabled() || !isLoadAddressBookEnabled();
    }

    public boolean isOfflineContactsVisible() {
        // While presenceFlag is true the answer is always false, whatever offlineContactsEnabled
        // holds.
        return !presenceFlag ? offlineContactsEnabled : false;
    }

    public boolean isPresenceFlag() {
        return presenceFlag;
    }

    public boolean isPresenceManagedByServer() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getPrimaryServiceLifecycle()
                .isPresenceManagedByServer();
    }

    public boolean isShowContactInNativeSetting() {
        return Boolean.parseBoolean(config.getConfig("SHOW_CONTACT_IN_NATIVE",
                "TRUE"));
    }

    public boolean shouldShowOfflineContacts() {
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isPresenceEnabled()) {
            // The user's show_offline_contact takes priority, then the admin ShowOfflineContacts,
            // then TRUE. Example: with no user value and ShowOfflineContacts "false", the result
            // is false. When presence is disabled, offline contacts are always shown.
            return Boolean.parseBoolean(config
                    .getConfig("show_offline_contact",
                            config.getConfig("ShowOfflineContacts", "TRUE")));
        } else {
            return true;
        }
    }

    /**
     * With neither chat nor calls available, a click on a contact can only open its profile.
     */
    public boolean isProfileOnly() {
        return !config.getImDelegate().isImEnabled() && !config.getPhoneConfigDelegate().isTelephonyEnabled();
    }

    public void setServerSearchEnabled(boolean enabled) {
        config.setConfigValue("server_search_enabled", ConfigManager.boolToString(enabled));
    }

    public boolean isContactListReadOnly() {
        return Boolean.parseBoolean(config.getConfig("ContactListReadOnly", "FALSE"));
    }

    /**
     * Presence is written to the device's contacts only when contacts are shown there and
     * presence is on.
     */
    public boolean isPresenceSyncEnabled() {
        return isShowContactInNativeSetting() && config.getImDelegate().isPresenceEnabled();
    }

    public void setSelfUri(String uri) {
        config.setConfigValue("key_self_uri", uri);
    }

    public void setUsername(String username) {
        config.setConfigValue("key_self_username", username);
    }

    @Subscribe
    public void onEvent(ConfigChangedEvent configChangedEvent) {
        // Only an event carrying this key reloads the set. All other keys leave the cache
        // unchanged.
        if (configChangedEvent.hasKey("AdminConfiguredBot")) {
            adminConfiguredBots = loadAdminConfiguredBots();
        }
    }

    public Set<String> getMentionGroupUris() {
        return config.getStringSet("mention_group_uris");
    }

    public boolean isDirectoryAddEnabled() {
        return Boolean.parseBoolean(config.getConfig("EnableDirectoryAdd", "TRUE"));
    }

    /**
     * The signed-in user's own presence, or null while there is no self contact yet.
     */
    private PresenceState getSelfPresenceState() {
        Contact self = ContactUtils.getCurrentContact();
        // Returns null when there is no current contact, which makes every presence check below
        // false.
        return self == null ? null : self.getPresence().getState();
    }


    public boolean isDoNotDisturb() {
        return getSelfPresenceState() == PresenceState.DoNotDisturb;
    }


    public boolean isAway() {
        return getSelfPresenceState() == PresenceState.Away;
    }


    public boolean isOnline() {
        PresenceState state = getSelfPresenceState();
        // A null, Unavailable or Unknown state counts as offline. Every other state, including
        // Away and DoNotDisturb, counts as online.
        return state != null && state != PresenceState.Unavailable && state != PresenceState.Unknown;
    }
}
