/*
 * Keeps the latest voicemail contact search results in one mutable list that a registered
 * completion callback refills. Callers register the callback, call searchContacts, then read
 * getContacts after ContactsUpdatedEvent is posted on the default EventBus; unregisterCallback
 * stops further updates.
 */
package app.voicemail

import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailContact
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailContactSearchCompletionCallback
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailContactVector
import com.cisco.jabber.jcf.voicemailservicemodule.VoicemailService
import com.cisco.jabber.service.vvm.VvmServiceManager
import com.cisco.jabber.vvm.VMContact
import org.greenrobot.eventbus.EventBus

class VoicemailContactSearch(private val vvmServiceManager: VvmServiceManager, private val vvmService: VoicemailService) {
    private val searchCallback: SearchResultsCallback
    private val contacts: MutableList<VMContact>

    /**
     * Each results batch replaces the list instead of appending to it. An empty vector leaves the
     * list empty but still posts the event.
     */
    inner class SearchResultsCallback : VoicemailContactSearchCompletionCallback() {
        public override fun OnVoicemailContactSearchResultsAdded(voiceMailContactVector: VoicemailContactVector) {
            getContacts().clear()
            val size = voiceMailContactVector.size()
            // The loop index is Long to match size(), then narrowed with toInt for get.
            for (i in 0L until size) {
                val voicemailContact: VoicemailContact = voiceMailContactVector.get(i.toInt())
                getContacts().add(VMContact(voicemailContact.getDisplayName(), voicemailContact.getSmtpAddress()))
            }
            // Notify listeners that the result list has been replaced
            EventBus.getDefault().post(ContactsUpdatedEvent())
        }
    }

    init {
        searchCallback = SearchResultsCallback()
        contacts = ArrayList()
    }

    fun clearContacts() {
        contacts.clear()
    }

    /**
     * Returns the live list, so callers see the callback's later changes.
     */
    fun getContacts(): MutableList<VMContact> {
        return contacts
    }

    fun registerCallback() {
        vvmService.RegisterVoicemailContactSearchCompletionCallback(searchCallback)
    }

    /**
     * Results arrive only through the callback, so registerCallback must run first.
     */
    fun searchContacts(text: String) {
        vvmService.search(text, 42)
    }

    fun unregisterCallback() {
        vvmService.UnregisterVoicemailContactSearchCompletionCallback(searchCallback)
    }
}
