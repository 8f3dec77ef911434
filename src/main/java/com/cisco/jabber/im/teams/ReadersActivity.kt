/*
 * Lists who has read a conversation in a half-screen activity. Launcher.start passes the
 * conversation uri as an intent extra. onMAMCreate resolves the conversation, finishing if there
 * is none, then fills a ReadersAdapter with its readerInfos. Photo and presence callbacks are
 * forwarded to the adapter. The photo listener is registered in onStart and removed in onStop,
 * while presence watching is refreshed in onStart and stopped in onStop. A StringHolder event
 * carrying the same conversation uri closes the screen.
 */
package com.cisco.jabber.im.teams

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.RecyclerView
import app.presence2.ContactPresenceListener
import app.startup.HalfDisplayActivity
import com.cisco.im.intune.R
import com.cisco.jabber.contact.PresenceWatcher
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager
import com.cisco.jabber.service.im.IMConversation
import com.cisco.jabber.service.im.StringHolder
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import telemetry.TelemetryReporter

class ReadersActivity : HalfDisplayActivity(), ContactPhotoListener, ContactPresenceListener {

    lateinit var recyclerView: RecyclerView
    private var imConversationDelegate: IMConversation? = null
    private var adapter: ReadersAdapter? = null
    lateinit var contactPhotoDelegate: ContactPhotoManager
    lateinit var contactPresenceWatchHelper: PresenceWatcher

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.readers_recycler_view)
        // The non-null assertion holds because onMAMCreate finishes and returns before calling
        // this when the conversation is null.
        val participants = imConversationDelegate!!.readerInfos
        adapter = ReadersAdapter(participants)
        recyclerView.adapter = adapter
        // The presence watcher is given the list so it can work with the rows on screen.
        contactPresenceWatchHelper.setRecyclerView(recyclerView)
    }

    override fun onContactPresenceChanged(contact: Contact?) {
        adapter?.notifyPresenceChanged(contact)
    }

    /**
     * Only the first argument is forwarded to the adapter.
     */
    override fun onPhotoRetrieved(s: String?, s1: String?) {
        adapter?.notifyPhotoChanged(s)
    }

    /**
     * Delivered on the main thread; TextUtils.equals also counts two nulls as equal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(remove: StringHolder) {
        val conversationIdentifier = remove.value
        if (TextUtils.equals(conversationIdentifier, imConversationDelegate?.uri)) {
            finish()
        }
    }

    override fun onMAMCreate(savedInstanceState: Bundle?) {
        super.onMAMCreate(savedInstanceState)
        setContentView(R.layout.activity_readers)

        val uri = intent.getStringExtra("KEY_CONVERSATION_ID_FOR_READERS")
        imConversationDelegate = JcfServiceManager.getInstance().imServiceManager.imServiceDelegate.getOrCreateActiveConversation(uri)
        // Returning here skips the photo manager, presence watcher and list setup.
        if (imConversationDelegate == null) {
            finish()
            return
        }

        contactPhotoDelegate = JcfServiceManager.getInstance().contactManager.contactPhotoManager
        contactPresenceWatchHelper = PresenceWatcher("ReadersActivity", true, this)
        setupRecyclerView()
        TelemetryReporter.sendEvent("view_seen_by")
    }

    override fun onMAMDestroy() {
        super.onMAMDestroy()
        // adapter is null when onMAMCreate finished early, so the safe call skips clearing.
        adapter?.clearParticipants()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the activity receives photo callbacks only while started.
        contactPhotoDelegate.addPhotoListener(this)
        contactPresenceWatchHelper.scheduleWatchRefresh()
    }

    override fun onStop() {
        super.onStop()
        contactPhotoDelegate.removePhotoListener(this)
        contactPresenceWatchHelper.stopWatchAll()
    }

    companion object Launcher {
        /**
         * The uri is the only input the activity reads from the intent.
         */
        fun start(context: Context, uri: String) {
            val readers = Intent(context, ReadersActivity::class.java)
            readers.putExtra("KEY_CONVERSATION_ID_FOR_READERS", uri)
            context.startActivity(readers)
        }
    }

}
