/*
 * Lets the user type an email address and start a federated XMPP chat with it, from either the
 * menu's done button or the keyboard's Done action. Both paths go through startFederationChat,
 * which checks the trimmed text again before starting the chat. Each text change calls
 * refreshDoneButton, which posts an enable or disable of the done button based on whether the text
 * is a valid email. While started, the fragment listens on the EventBus for IP change events and
 * shows or hides its menu by network availability.
 */
package com.cisco.jabber.im.startchat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import app.compat.ViewUtils
import app.startup.BaseFragment
import com.cisco.im.intune.R
import com.cisco.jabber.app.upgrade.IpChangedEvent
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.contact.delegate.ContactDelegate
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.JabberUtils
import com.cisco.jabber.utils.Logger
import com.cisco.jabber.utils.NetworkUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StartXmppChatFragment : BaseFragment() {

    private var doneButton: View? = null
    /**
     * Assigned in onViewCreated. refreshDoneButton reads it, so that method must not run before
     * the view exists.
     */
    private lateinit var recipientEditTextView: AppCompatAutoCompleteTextView

    private var contactDelegate: ContactDelegate? = null

    private fun startFederationChat() {
        if (ChatUtils.isActivityUnavailable(activity)) {
            return
        }
        Logger.log(Logger.LoggerModule.IM, this, "click done", "start xmpp federation chat")

        // The done button is disabled for invalid text, but the keyboard's Done action does not go
        // through it, so validity is checked again here. An invalid address does nothing.
        val recipient = recipientEditTextView.text?.toString()?.trim()
        if (JabberUtils.isValidEmail(recipient)) {
            ChatUtils.startXmppChatByEmail(context, recipient)
        }
    }

    private fun onDoneClicked(v: View) {
        startFederationChat()
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only IME_ACTION_DONE is consumed. Returning false for other actions leaves them to
        // default handling.
        val handled = if (actionId == EditorInfo.IME_ACTION_DONE) {
            startFederationChat()
            true
        } else {
            false
        }
        return handled
    }

    private fun updateDoneButton(recipient: String?) {
        doneButton?.isEnabled = JabberUtils.isValidEmail(recipient)
    }

    /**
     * The text is captured now, but the enabled state is applied later through the button's
     * message queue. If no menu has been inflated yet, the safe call skips the update.
     */
    fun refreshDoneButton() {
        val recipient = recipientEditTextView.text?.toString()?.trim()
        doneButton?.post {
            updateDoneButton(recipient)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactDelegate = JcfServiceManager.getInstance().getContactManager().getContactDelegate()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.done, menu)
        doneButton = menu.findItem(R.id.menu_done).actionView
        doneButton?.setOnClickListener { v -> onDoneClicked(v) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_start_chat_xmpp, container, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: IpChangedEvent) {
        setMenuVisibility(NetworkUtils.isNetworkConnectionAvailable())
    }

    /**
     * This runs whenever the menu is prepared, so the done button's state follows the current text
     * after the menu is rebuilt.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        refreshDoneButton()
    }

    override fun onStart() {
        super.onStart()
        // Visibility is set here directly because IP change events are only received between
        // register and unregister.
        setMenuVisibility(NetworkUtils.isNetworkConnectionAvailable())
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recipientEditTextView = ViewUtils.requireViewById<AppCompatAutoCompleteTextView>(view, R.id.start_xmpp_chat_edit_text)
        recipientEditTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                refreshDoneButton()
            }

            override fun afterTextChanged(s: Editable?) {
                refreshDoneButton()
            }

        })
        recipientEditTextView.setOnEditorActionListener { v, actionId, event -> onEditorAction(v, actionId, event) }
    }
}
