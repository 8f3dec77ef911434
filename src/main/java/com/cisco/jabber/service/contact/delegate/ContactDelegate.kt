/*
 * Wraps a ContactService for the rest of the app: it looks up or creates contacts, exposes
 * client-user, group and directory-credential queries, and relays the service's observer callbacks
 * to three listener lists. The service observer is registered at construction, turns each service
 * callback into calls on the matching listeners, and refreshes local state such as the loaded flag
 * and the cached client URI. Contact lookups first try a private identity cache, then the buddy
 * list delegate, then the service. Signing out of the primary service clears the cache, the cached
 * client URI and the loaded flag. Listeners are called synchronously on whatever thread delivers
 * the service callback.
 */
package com.cisco.jabber.service.contact.delegate

import android.content.Context
import org.greenrobot.eventbus.EventBus
import android.content.Intent
import android.text.TextUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.contactservicemodule.CheckForContactMigrationCallback
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.jcf.contactservicemodule.ContactGroup
import com.cisco.jabber.jcf.contactservicemodule.ContactGroupVector
import com.cisco.jabber.jcf.contactservicemodule.ContactService
import com.cisco.jabber.jcf.contactservicemodule.DirectoryCredentialsVerified
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.config.delegate.IMConfigDelegate
import com.cisco.jabber.service.lifecycle.LifeCycleManager
import com.cisco.jabber.setting.ResetPwdActivity
import com.cisco.jabber.utils.ChatSettings
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import app.config.ConfigManager
import com.cisco.jabber.jcf.contactservicemodule.ContactServiceObserver
import com.cisco.jabber.service.contact.delegate.ContactUpdateListener
import com.cisco.jabber.service.contact.delegate.DirectoryCredentialsListener
import app.notification.NotificationHelper

class ContactDelegate(private val contactService: ContactService) : LifeCycleManager.PrimaryServiceListener {
    private val contactListeners: MutableList<ContactUpdateListener> = ArrayList()
    private val stateListeners: MutableList<ContactStateListener> = ArrayList()
    private val credentialsListeners: MutableList<DirectoryCredentialsListener> = ArrayList()
    /**
     * Local copy of the service's loaded state, refreshed on each OnContactListLoadedChanged and
     * reset to false on sign-out.
     */
    private var contactListLoaded = false

    /**
     * Callbacks fanned out from the service observer; onGroupsChanged always receives non-null
     * vectors.
     */
    interface ContactStateListener {
        fun onLoadedChanged(loaded: Boolean)
        fun onGroupsChanged(added: ContactGroupVector, removed: ContactGroupVector)
    }

    /**
     * Stores the migration check result as a config string under "NeedContractsMigrate", then
     * posts an EmptyContactDelegate event on the default EventBus so subscribers can read the new
     * value.
     */
    internal class ContactMigrationCallback : CheckForContactMigrationCallback() {
        override fun OnMigrationChecked(needsMigration: Boolean) {
            Logger.debug(Logger.LoggerModule.CONTACT, this, "OnMigrationChecked", "OnMigrationChecked: $needsMigration")
            JcfServiceManager.getInstance().getConfigManager().setConfigValue("NeedContractsMigrate",
                    ConfigManager.boolToString(needsMigration))
            EventBus.getDefault().post(EmptyContactDelegate())
        }
    }

    /**
     * Filled lazily by clientUri and cleared on OnClientUserChanged and on sign-out, so it never
     * outlives a client-user change.
     */
    private var cachedClientUri: String? = null

    /**
     * Written only by cacheContact; findContactByIdentity reads it but does not store its own
     * lookups here.
     */
    private val contactCache: MutableMap<String, Contact?> = HashMap()

    private val migrationCallback = ContactMigrationCallback()

    private val contactServiceObserver: ContactServiceObserver = object : ContactServiceObserver() {
        override fun OnContactGroupsChanged(added: ContactGroupVector?, removed: ContactGroupVector?) {
            Logger.info(Logger.LoggerModule.CONTACT, this, "OnContactGroupsChanged", "added size=" +
                    added?.size() + ", removed size=" + removed?.size())
            // A null vector counts as size 0, so no listener call happens when both vectors are
            // null or empty.
            val addedCount = added?.size() ?: 0L
            val removedCount = removed?.size() ?: 0L
            if (addedCount > 0 || removedCount > 0) {
                // Null vectors are replaced with fresh empty ones so listeners can iterate without
                // null checks.
                this@ContactDelegate.notifyGroupsListeners(added ?: ContactGroupVector(), removed ?: ContactGroupVector())
            }
        }

        override fun OnDirectoryCredentialsVerifiedChanged() {
            Logger.info(Logger.LoggerModule.CONTACT, this, "OnDirectoryCredentialsVerifiedChanged", "Verified: " + isDirectoryCredentialsVerified())
            notifyVerifiedChanged()
        }

        override fun OnContactListLoadedChanged() {
            // isShowOffline is only logged; it does not affect what listeners receive.
            val isShowOffline = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().shouldShowOfflineContacts()
            contactListLoaded = contactService.contactListLoaded
            Logger.info(Logger.LoggerModule.CONTACT, this, "OnContactListLoadedChanged", "Loaded: " + contactListLoaded + ", isShowOffline: " + isShowOffline)
            this@ContactDelegate.notifyLoadedListeners(contactListLoaded)
        }

        override fun OnClientUserChanged() {
            // The cache is cleared before reading the new user, so the next clientUri read picks
            // up the new URI.
            cachedClientUri = null
            val clientUser = getClientUser()
            if(clientUser != null) {
                this@ContactDelegate.notifyContactListeners(clientUser)
            }
        }

        override fun OnIsCredentialsEditableChanged() {
            Logger.info(Logger.LoggerModule.CONTACT, this, "OnIsCredentialsEditableChanged", "Editable: " + isCredentialsEditable)
            // The LDAP prompt check runs before listeners are notified of the editable change.
            showLdapNotificationIfNeeded()
            notifyEditableChanged()
        }
    }

    /**
     * The observer is added once per instance, and nothing in this class removes it.
     */
    init {
        contactService.addObserver(contactServiceObserver)
    }

    private fun notifyLoadedListeners(loaded: Boolean) {
        for (listener in stateListeners) {
            listener.onLoadedChanged(loaded)
        }
    }

    private fun notifyGroupsListeners(added: ContactGroupVector, removed: ContactGroupVector) {
        for (listener in stateListeners) {
            listener.onGroupsChanged(added, removed)
        }
    }

    override fun onPrimaryServiceSignedIn() {


    }


    /**
     * Only local state is reset here; listeners are not notified, and the service observer stays
     * registered.
     */
    override fun onPrimaryServiceSignedOut() {
        contactCache.clear()
        cachedClientUri = null
        contactListLoaded = false
    }

    val contactGroups: ContactGroupVector?
        get() {
            return contactService.contactGroups
        }

    fun getClientUser(): Contact? {
        return contactService.clientUser
    }

    /**
     * When there is no client user the cache stays null, so every read retries getClientUser until
     * a URI is found.
     */
    private val clientUri: String?
        private get() {
            if (cachedClientUri == null) {
                val contact = getClientUser()
                cachedClientUri = contact?.uri
            }
            return cachedClientUri
        }

    fun getClientUserDisplayName(): String {
        val contact = getClientUser()
        val displayName = contact?.displayName
        // Falls back to the service's own display name when there is no client user or the contact
        // has no display name.
        return displayName ?: contactService.GetClientUserDisplayName()
    }

    fun getClientSparkJid(): String {
        val contact = getClientUser()
        // Returns an empty string when there is no client user or no Spark JID.
        return contact?.getSparkJid()?:""
    }

    fun getContactInitials(displayName: String): String {
        return contactService.GetContactInitials(displayName)
    }

    fun getRoomInitials(title: String): String {
        return contactService.GetRoomInitials(title)
    }

    fun getInitialsColorForName(displayName: String): Int {
        return contactService.GetInitialsTextColor(displayName)
    }

    fun getContactInitialsColor(contact: Contact): Int {
        return contactService.GetInitialsTextColor(contact.displayName)
    }

    fun getBackgroundColor(): Int {
        return contactService.GetBackgroundColor()
    }

    fun findContactByIdentity(identity: String): Contact? {
        if (TextUtils.isEmpty(identity)) {
            return null
        }
        existContact@ run {
            // A cache hit returns without touching the buddy list or the service.
            var contact = contactCache[identity]
            if (contact != null) {
                return contact
            }

            // On a miss the lookup goes to the buddy list, then to URI find-or-create, and the
            // result is not added to the cache.
            return findOrCreateContactByIdentity(identity)
        }
    }

    fun findExistingContactByUri(uri: String?): Contact? {
        if(TextUtils.isEmpty(uri)) {
            return null
        }

        return contactService.FindExistingContactByUri(uri)
    }

    fun findOrCreateContactByUri(uri: String, preferredDisplayName: String = "", global: Boolean = false): Contact? {
        Logger.info(Logger.LoggerModule.CONTACT, ContactDelegate::class.java, "findOrCreateContactByUri", "uri is: " + uri)
        // In Spark messaging mode the same string is treated as a UUID; otherwise it is looked up
        // as a URI.
        return if (JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore().isSparkMessagingMode()) {
            contactService.FindOrCreateContactByUUID(uri, preferredDisplayName, global)
        } else {
            contactService.FindOrCreateContactByUri(uri, preferredDisplayName, global)
        }
    }

    fun findOrCreateContactByIdentity(identity: String): Contact? {
        if (TextUtils.isEmpty(identity)) {
            return null
        }

        // Existing buddy-list entries take precedence over service-created contacts; only when it
        // returns null is a contact found or created by URI with the default display name and
        // global false.
        val contactHandler = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate()
        val contact = contactHandler.findContact(identity)
        if (contact != null) {
            return contact
        }

        return findOrCreateContactByUri(identity)
    }

    fun findOrCreateContactByPhoneNumber(phoneNumber: String, displayName: String, global: Boolean): Contact? {
        return contactService.FindOrCreateContactByPhoneNumber(phoneNumber, displayName, global)
    }

    fun findOrCreateContactByEmail(email: String): Contact? {
        return if (TextUtils.isEmpty(email)) {
            null
        } else contactService.FindOrCreateContactByEmailAddress(email)
    }

    fun checkForMigration() {
        contactService.CheckForMigration(migrationCallback)
    }

    fun findOrCreateContact(uri: String): Contact? {
        return findOrCreateContactByUri(uri, "", true)
    }

    fun notifyContactListeners(user: Contact) {
        for (listener in contactListeners) {
            listener.onClientUserUpdated(user)
        }
    }

    fun addContactListener(listener: ContactUpdateListener) {
        if (!contactListeners.contains(listener)) {
            contactListeners.add(listener)
        }
    }

    fun removeContactListener(listener: ContactUpdateListener) {
        contactListeners.remove(listener)
    }

    fun addStateListener(listener: ContactStateListener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
        }
    }

    fun removeStateListener(listener: ContactStateListener) {
        stateListeners.remove(listener)
    }

    fun isContactListLoaded(): Boolean {
        return contactListLoaded
    }

    fun setContactListLoaded(loaded: Boolean) {
        contactListLoaded = loaded
    }

    /**
     * Decides in three stages. An empty number list fails at once. Both telephony flags favourable
     * succeed even when the list is null. Otherwise a usable number is required. Example: the
     * telephony UI is disabled, the device has telephony, and the numbers are ["", "sip:a@b",
     * "5551234"]; the first two are skipped and the third returns true.
     */
    fun canCallContact(contact: Contact, context: Context): Boolean {
        val phoneNumbers = contact.phoneNumbers
        // A null list is not treated as empty here; it passes on to the telephony checks.
        if(phoneNumbers != null && phoneNumbers.isEmpty) {
            return false
        }

        val isTelephonyUiDisabled = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled()
        val isTelephonyEnabled = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()

        // With the telephony UI enabled and telephony on, any contact whose number list is not
        // empty is callable, without inspecting individual numbers.
        if(!isTelephonyUiDisabled && isTelephonyEnabled){
            return true
        }

        // The number scan runs only when the telephony UI is disabled on a device with telephony,
        // or when telephony is off; a disabled UI on a device without telephony falls through to
        // false.
        if(phoneNumbers != null && ((isTelephonyUiDisabled && JabberUtils.hasTelephony(context)) || !isTelephonyEnabled)) {
            val size = phoneNumbers.size().toInt()
            for (i in 0 until size) {
                val number = phoneNumbers[i].number
                // Null, empty and SIP URI entries are not dialable numbers, so the first other
                // entry decides.
                if (number == null || number.isEmpty() || phoneNumbers[i].IsSipUri()) {
                    continue
                }
                return true
            }
        }

        return false
    }

    val isCredentialsEditable: Boolean
        get() = contactService.getIsCredentialsEditable()

    fun hasGroupNamed(groupName: String): Boolean {
        val currentGroups = contactGroups ?: return false
        // Scans from the last group down to index 0; the match ignores case, so "work" finds a
        // group named "Work", and null entries are skipped.
        for (j in currentGroups.size().toInt() - 1 downTo 0) {
            if (currentGroups[j] != null && currentGroups[j].name.equals(groupName, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    fun isDirectoryGroupsSupported(): Boolean {
        return contactService.directoryGroupsSupported
    }

    fun getDirectoryGroupLimit(): Int {
        return contactService.directoryGroupLimit
    }

    fun removeGroup(contactGroup: ContactGroup) {
        contactService.RemoveGroup(contactGroup)
    }

    fun isLdapCredentialsEditable(): Boolean {
        return contactService.getIsCredentialsEditable()
    }

    fun isCredentialsEmpty(): Boolean {
        val credentialsSettings = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore()
        // Returns true when no credentials are retrieved as well as when the retrieved credentials
        // report empty.
        val retrieved = credentialsSettings.getCredentials(1500L)
        return retrieved?.getIsEmpty() ?: true
    }

    /** The directory account signs in with the credentials of another service. */
    fun isUsingSharedCredentials(): Boolean {
        val credentialsSettings = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore()
        val retrieved = credentialsSettings.getCredentials(1500L)
        // A null result or an empty useCredentialsFrom value both give false.
        return !TextUtils.isEmpty(retrieved?.getUseCredentialsFrom())
    }

    fun isClientUser(contact: Contact?): Boolean {
        if (contact == null) {
            return false
        }
        val clientUser = getClientUser()
        // Matches either the same Contact object as the client user or any contact sharing the
        // client URI.
        return contact == clientUser || isClientUri(contact.uri)
    }

    fun isClientUri(uri: String?): Boolean {
        if (uri == null || uri.isEmpty()) {
            return false
        }
        // Null or empty URIs were rejected above, so a missing client URI (null) never matches.
        val clientUri = clientUri
        return uri == clientUri
    }

    fun isClientSparkJid(jid: String?): Boolean {
        // Always false outside Teams mode or when IM is disabled, whatever the JID.
        if (!ChatSettings.isTeamsMode() || !JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            return false
        }

        if (jid == null || jid.isEmpty()) {
            return false
        }

        val clientSparkJid = getClientSparkJid()
        // getClientSparkJid returns an empty string when unknown, but empty JIDs are rejected
        // above, so that case cannot match.
        return jid == clientSparkJid
    }

    /* ContactServiceObserver callbacks */
    fun notifyEditableChanged() {
        for (listener in credentialsListeners) {
            listener.onCredentialsEditableChanged()
        }
    }

    fun isDirectoryCredentialsVerified(): Boolean {
        // Only the VALID state counts as verified; every other DirectoryCredentialsVerified value
        // gives false.
        return contactService.directoryCredentialsVerified == DirectoryCredentialsVerified.VALID
    }

    fun notifyVerifiedChanged() {
        for (listener in credentialsListeners) {
            listener.onDirectoryCredentialsVerifiedChanged()
        }
    }

    /**
     * Adding the same listener twice has no effect, matching addContactListener and
     * addStateListener.
     */
    fun addCredentialsListener(listener: DirectoryCredentialsListener) {
        if (!credentialsListeners.contains(listener)) {
            credentialsListeners.add(listener)
        }
    }

    fun removeCredentialsListener(listener: DirectoryCredentialsListener){
        credentialsListeners.remove(listener)
    }

    fun addGroup(groupName: String) {
        contactService.AddGroup(groupName)
    }

    fun setClientUserAvatar(path: String) {
        contactService.SetClientUserAvatar(path)
    }

    private fun showLdapNotificationIfNeeded() {
        val credentialsSettings = JcfServiceManager.getInstance().getSystemServiceManager().getCredentialsStore()
        val retrieved = credentialsSettings.getCredentials(1500L)
        // The prompt needs all three: credentials editable, no stored credentials (none retrieved
        // or empty), and the system allowing a credential prompt.
        if (isLdapCredentialsEditable() && (retrieved == null || retrieved.getIsEmpty())
                && JcfServiceManager.getInstance().getSystemServiceManager().canPromptForCredentials()) {
            val delegate: IMConfigDelegate = JcfServiceManager.getInstance().getConfigManager().getImDelegate()
            // The flag is cleared before anything is shown, so repeated editable-change callbacks
            // do not prompt again until the flag is set true elsewhere.
            if (delegate.isUpdateCredentialLdap) {
                // the notification only shows once
                delegate.isUpdateCredentialLdap = false
                Logger.info(Logger.LoggerModule.CONTACT, ContactDelegate::class.java, "showLDAPNotificationIfNeeded",
                        "pop up reset password dialog/notification for LDAP")
                // When Jabber is not active a notification carries the ResetPwdActivity intent;
                // otherwise the activity is started directly with the same type value 8.
                if (!JabberUtils.isJabberActive()) {
                    val application: Context = JabberApplication.getContext()
                    val intent = Intent(application, ResetPwdActivity::class.java)
                    // FLAG_ACTIVITY_NEW_TASK is needed because the intent is built on the
                    // application context, not an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("type", 8)
                    NotificationHelper.showUpdateCredentialsNotification(application, intent)
                } else {
                    ResetPwdActivity.startDelayed(8)
                }
            }
        }
    }

    val contactsForPrt: String
        get() {
            return contactService.GetContactsForPRT()
        }

    fun clearContactGroups(){
        contactService.ClearContactGroups()
    }

    fun removeDirectoryGroup(groupName: String) {
        contactService.RemoveDirectoryGroup(groupName)
    }

    fun findGroupByName(name: String) : ContactGroup? {
       return contactService.FindGroupByName(name)
    }

    /**
     * Null or empty identities and null contacts are ignored; a repeated identity overwrites the
     * earlier entry.
     */
    fun cacheContact(identity: String?, contact: Contact?) {
        if (TextUtils.isEmpty(identity) || contact == null)
            return
        contactCache[identity!!] = contact
    }

    fun shouldShowLdapTips(): Boolean {
        val isUserDismissedTips = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isLdapAccountTipDismissed()
        Logger.info(Logger.LoggerModule.CONTACT,
                ContactDelegate::class.java,
                "shouldShowLDAPTips",
                "isLDAPCredentialEditable:" +
                        "${isLdapCredentialsEditable()}" +
                        "isLDAPCredentialEmpty: ${isDirectoryCredentialsVerified()}" +
                        " ,isUserDismissedTips: $isUserDismissedTips")
        // Tips show only while credentials are editable, not yet verified as VALID, and not
        // dismissed by the user.
        return isLdapCredentialsEditable() && !isDirectoryCredentialsVerified() && !isUserDismissedTips
    }
}
