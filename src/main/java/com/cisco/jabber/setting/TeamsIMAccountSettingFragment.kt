/*
 * Shows the messaging account screen: the IM connection state, an optional XMPP address row, a
 * reset button and a tappable help link. The connection state is read from the system service
 * manager on resume. After that it comes from IMPConnectionState events on the default EventBus,
 * which the fragment subscribes to for as long as its view exists. When federation is enabled, a
 * contact observer on the client user is kept between onStart and onStop and refreshes the address
 * row whenever the Spark JID changes. The reset button hands its work to a single, lazily built
 * ResetJabberHelper.
 */
package com.cisco.jabber.setting

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cisco.im.intune.R
import com.cisco.jabber.jcf.contactservicemodule.Contact
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.ContactDelegate
import com.cisco.jabber.service.im.InstantMessageManager
import com.cisco.jabber.service.lifecycle.IMPConnectionState
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.LinkSpan
import com.cisco.jabber.utils.Logger
import app.compat.ViewUtils.requireViewById
import app.compat.ViewUtils.setVisibleOrGone
import app.contacts.ContactObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TeamsIMAccountSettingFragment: BaseSettingFragment() {
    private lateinit var connectStateImage: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var connectStateText: TextView
    private lateinit var connectStateDesText: TextView
    private lateinit var resetButton: TextView
    private lateinit var xmppImAddress: LinearLayout
    private lateinit var imAddressText: TextView

    /**
     * Non-null only between onStart and onStop, while federation is enabled and a client user was
     * found.
     */
    private var clientUserObserver: ContactObserver? = null
    private var resetProgressDialog: ResetJabberHelper? = null
    /**
     * Holds the last non-empty JID shown. It is kept when the row is hidden and is what a long
     * press on the row copies.
     */
    private var clientUserSparkJid = ""

    private val imDelegate: InstantMessageManager =
            JcfServiceManager.getInstance().imServiceManager.getInstantMessageManager()
    private val contactServiceDelegate: ContactDelegate =
            JcfServiceManager.getInstance().contactManager.contactDelegate

    // Refreshes the shown XMPP address when the client user's Spark JID changes
    class SparkJidObserver(contact: Contact, val fragment: TeamsIMAccountSettingFragment) : ContactObserver(contact) {
        override fun OnSparkJidChanged() {
            Logger.log(Logger.LoggerModule.IM, this, "OnSparkJidChanged", null)
            // Calls back into the fragment's view fields, which onViewCreated has already bound by
            // the time the observer is created in onStart.
            fragment.updateClientUserSparkJid()
        }
    }

    private fun addClientUserObserver(){
        val user = contactServiceDelegate.getClientUser()
        // The null check on the field makes a repeated onStart keep the existing observer instead
        // of adding a second one. With no client user, nothing is observed and the row refreshes
        // only on resume.
        if (user != null && clientUserObserver == null) {
            clientUserObserver = SparkJidObserver(user, this)
            Logger.log(Logger.LoggerModule.IM, this, "addClientUserObserver", "contact:$user")
        }
    }

    @Synchronized
    private fun getResetProgressDialog(): ResetJabberHelper {
        // Created on first use and then reused, so repeated taps on reset share one helper; the
        // lock covers both the check and the assignment.
        var d: ResetJabberHelper? = resetProgressDialog
        if (d == null) {
            d = ResetJabberHelper(activity)
            resetProgressDialog = d
        }
        return d
    }

    private val resetClickListener = View.OnClickListener { v: View-> onResetClick(v) }
    private fun onXmppAddressLongClick(v: View):Boolean{
        showCopyDialog(clientUserSparkJid)
        return true
    }

    private fun removeClientUserObserver() {
        // Releases the observer and clears the field so a later onStart can create a fresh one.
        clientUserObserver?.let {
            Logger.log(Logger.LoggerModule.IM, this, "removeClientUserObserver", null)
            it.release()
            clientUserObserver = null
        }
    }

    private fun onResetClick(v: View) {
        getResetProgressDialog()?.resetJabber(R.string.resetting_jabber)
    }

    private fun setClickableLinkText(view: TextView, text: String, clickString: String, onClick: () -> Unit) {
        // The link covers only clickString's range. With a 20-character prefix and a 15-character
        // message, the span runs from index 20 to 35.
        val start: Int = text.indexOf(clickString)
        val end = start + clickString.length
        val s = SpannableString(text)
        s.setSpan(context?.let {LinkSpan(it, onClick) }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.linksClickable = true
        // Because the view itself is not clickable, LinkMovementMethod routes taps to the span
        // alone.
        view.isClickable = false
        view.movementMethod = LinkMovementMethod.getInstance()
        view.text = s
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_im_state_setting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery keeps the view updates on the UI thread, whatever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onEvent(connectionState: IMPConnectionState) {
        updateConnectionState(connectionState)
    }

    private fun setConnectState(isRotating: Boolean, imageRes: Int, textRes: Int) {
        // The spinner and the icon are never shown together, and imageRes is ignored while
        // rotating.
        if (isRotating) {
            setVisibleOrGone(progressBar, true)
            setVisibleOrGone(connectStateImage, false)
        } else {
            setVisibleOrGone(progressBar, false)
            setVisibleOrGone(connectStateImage, true)
            connectStateImage.setImageResource(imageRes)
        }
        connectStateText.text = resources.getString(textRes)
    }

    private fun updateClientUserSparkJid() {
        val isXmppFederationEnabled = ChatUtils.isFederationEnabled()
        Logger.log(Logger.LoggerModule.IM, this, "updateClientUserSparkJid", "isXmppFederationEnabled: $isXmppFederationEnabled")
        // The row shows only when federation is on and the delegate returns a non-empty JID.
        // Otherwise it is hidden and the old value stays in clientUserSparkJid.
        if (isXmppFederationEnabled && !TextUtils.isEmpty(contactServiceDelegate.getClientSparkJid())) {
            clientUserSparkJid = contactServiceDelegate.getClientSparkJid()
            Logger.log(Logger.LoggerModule.IM, this, "updateClientUserSparkJid", "clientUserSparkJid:$clientUserSparkJid")
            imAddressText.text = clientUserSparkJid
            xmppImAddress.visibility = View.VISIBLE
        } else {
            xmppImAddress.visibility = View.GONE
        }
    }

    // Image arguments are drawable resource ids
    private fun updateConnectionState(state: IMPConnectionState) {
        when (state) {
            IMPConnectionState.CONNECTED -> {
                setConnectState(false, R.drawable.ic_im_account_connected, R.string.general_connected)
            }
            IMPConnectionState.CONNECTING -> {
                // 0 is passed because setConnectState never reads the image while the spinner
                // shows.
                setConnectState(true, 0, R.string.general_connecting)
            }
            IMPConnectionState.IMPACTED -> {
                setConnectState(false, R.drawable.ic_status_alert, R.string.general_service_impacted)
            }
            else -> {
                setConnectState(false, R.drawable.ic_im_account_disconnected, R.string.general_disconnected)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The current state is read directly so the screen is correct on resume before any event
        // arrives.
        val state = JcfServiceManager.getInstance().systemServiceManager.impConnectionState
        updateConnectionState(state)
        // When already connected, a reachability check is started and CONNECTING is posted. This
        // fragment receives that event through onEvent and shows the spinner until another
        // IMPConnectionState event replaces it.
        if (state == IMPConnectionState.CONNECTED) {
            imDelegate.checkImServerReachability()
            EventBus.getDefault().post(IMPConnectionState.CONNECTING)
        }
        updateClientUserSparkJid()
    }

    override fun onStart() {
        super.onStart()
        // The observer exists only while started; onStop removes it under the same federation
        // check.
        if(ChatUtils.isFederationEnabled()) addClientUserObserver()
    }

    override fun onStop() {
        super.onStop()
        if(ChatUtils.isFederationEnabled()) removeClientUserObserver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, which matches the lifetime of the
        // views that onEvent updates.
        EventBus.getDefault().register(this)

        connectStateImage = requireViewById(view, R.id.connect_state_image) as ImageView
        progressBar = requireViewById(view, R.id.loading_bar) as ProgressBar
        connectStateText = requireViewById(view, R.id.connect_state_text) as TextView
        connectStateDesText = requireViewById(view, R.id.setting_account_state_description) as TextView
        // The description starts hidden; setClickableLinkText below fills its text but does not
        // make it visible.
        connectStateDesText.visibility = View.GONE
        resetButton = requireViewById(view, R.id.setting_reset_btn) as TextView
        resetButton.setOnClickListener(resetClickListener)
        xmppImAddress = requireViewById(view, R.id.xmpp_info) as LinearLayout
        xmppImAddress.setOnLongClickListener{ v: View-> onXmppAddressLongClick(v) }
        imAddressText = requireViewById(view, R.id.setting_xmpp_im_address) as TextView

        setTitleRes(R.string.messaging)

        val checkingText = resources.getString(R.string.teams_account_state_check)
        val checkingMessage = resources.getString(R.string.teams_account_state_check_msg)
        // The message is appended to the prefix and then passed as the clickable part, so only the
        // message opens the check address.
        setClickableLinkText(connectStateDesText, checkingText + checkingMessage, checkingMessage) {
            IntentUtils.openUrl(context, resources.getString(R.string.teams_account_state_check_address))
        }
    }

}
