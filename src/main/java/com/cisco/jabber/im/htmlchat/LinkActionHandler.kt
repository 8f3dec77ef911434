/*
 * Turns a tapped chat link into an action, picking the action from the link type string the caller
 * supplies. Mentions open a contact profile, and all other known types open a bottom sheet menu.
 * That menu is titled with the link, or with its host for IM links. Each menu offers type-specific
 * actions plus copy and forward, and its listener dispatches on the string resource id of the
 * chosen item. Email and phone links are first reduced to the first matching address or number in
 * the text.
 */
package com.cisco.jabber.im.htmlchat

import android.app.Activity
import android.net.Uri
import android.util.Patterns
import app.teams.share.ForwardHelper
import app.ui.dialog.BottomSheetMenu
import com.cisco.im.intune.R
import com.cisco.jabber.contact.ContactUtils
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.telephony.CallLauncher
import com.cisco.jabber.signin.crosslaunch.CrossLaunchUriHelper
import com.cisco.jabber.utils.ChatUtils
import com.cisco.jabber.utils.ClipboardUtils
import com.cisco.jabber.utils.IntentUtils
import com.cisco.jabber.utils.JabberUtils
import java.util.regex.Matcher

/**
 * Handles taps on links in chat messages.
 *
 * Creates a context menu based on the tapped link or hyperlink in the provided activity context.
 */
object LinkActionHandler {
    // extract the authority from the URI, falling back to the whole URI
    private fun extractHost(uri: String): String {
        var parsedUri = Uri.parse(uri)
        val scheme = parsedUri.scheme
        if (parsedUri.isOpaque()) {
            parsedUri = Uri.parse(scheme + "://" + parsedUri.getSchemeSpecificPart())
        }
        val authority = parsedUri.authority
        return if (authority != null) authority.trim() else parsedUri.toString()
    }

    private fun firstMatch(matcher: Matcher, uri: String): String {
        // Yields the first match in the text, or the whole input when nothing matches.
        return if (matcher.find()) matcher.group() else uri
    }

    private fun showImMenu(activity: Activity, uri: String) {
        BottomSheetMenu.Builder(activity)
            .setTitleText(extractHost(uri))
            .addStringItem(R.string.start_chat_title)
            .addStringItem(R.string.copy)
            .addStringItem(R.string.forward)
            .setListener(object : BottomSheetMenu.OnItemSelectedListener {
                // The position argument is ignored, so item order does not affect dispatch.
                override fun onItemSelected(position: Int, menuItemId: Int) {
                    when (menuItemId) {
                        R.string.start_chat_title -> CrossLaunchUriHelper.launchChatFromUri(activity, Uri.parse(uri))
                        R.string.copy -> ClipboardUtils.copyToClipboard(activity, uri)
                        R.string.forward -> ForwardHelper.forward(activity, uri)
                    }
                }
            })
            .build()
    }

    private fun showEmailMenu(activity: Activity, uri: String) {
        BottomSheetMenu.Builder(activity)
            .setTitleText(uri)
            .addStringItem(R.string.send_email)
            .addStringItem(R.string.copy)
            .addStringItem(R.string.forward)
            .setListener(object : BottomSheetMenu.OnItemSelectedListener {
                override fun onItemSelected(position: Int, menuItemId: Int) {
                    when (menuItemId) {
                        R.string.send_email -> IntentUtils.composeEmail(activity, uri)
                        R.string.copy -> ClipboardUtils.copyToClipboard(activity, uri)
                        R.string.forward -> ForwardHelper.forward(activity, uri)
                    }
                }
            })
            .build()
    }

    private fun showPhoneMenu(activity: Activity, uri: String, isPhoneLink: Boolean) {
        val canSendSms: Boolean = JabberUtils.canSendSms(activity)
        val menuBuilder = BottomSheetMenu.Builder(activity)
        menuBuilder.setTitleText(uri)
        // SMS-capable devices get both call and message for plain numbers. Call links, and devices
        // without SMS, get only a call item, and only while phone services are not disabled. Copy
        // and forward are always added.
        if (canSendSms && !isPhoneLink) {
            menuBuilder.addStringItem(R.string.imp_chat_action_make_call)
            menuBuilder.addStringItem(R.string.imp_chat_action_send_message)
        } else if (!JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isPhoneServicesDisabled()) {
            menuBuilder.addStringItem(R.string.imp_chat_action_make_call)
        }
        menuBuilder.addStringItem(R.string.copy)
            .addStringItem(R.string.forward)
            .setListener(object : BottomSheetMenu.OnItemSelectedListener {
                override fun onItemSelected(position: Int, menuItemId: Int) {
                    when (menuItemId) {
                        R.string.copy -> ClipboardUtils.copyToClipboard(activity, uri)
                        R.string.forward -> ForwardHelper.forward(activity, uri)
                        R.string.imp_chat_action_send_message -> IntentUtils.sendSms(activity, uri)
                        R.string.imp_chat_action_make_call -> {
                            // Call links are parsed and handed to handleUri whole, while plain
                            // numbers are dialed as text.
                            if (isPhoneLink) {
                                CallLauncher.handleUri(activity, Uri.parse(uri))
                            } else {
                                CallLauncher.callNumber(activity, uri)
                            }
                        }
                    }
                }
            })
            .build()
    }

    private fun showUrlMenu(activity: Activity, uri: String) {
        BottomSheetMenu.Builder(activity)
            .setTitleText(uri)
            .addStringItem(R.string.open_link)
            .addStringItem(R.string.copy)
            .addStringItem(R.string.forward)
            .setListener(object : BottomSheetMenu.OnItemSelectedListener {
                override fun onItemSelected(position: Int, menuItemId: Int) {
                    when (menuItemId) {
                        R.string.open_link -> IntentUtils.openUrl(activity, uri)
                        R.string.copy -> ClipboardUtils.copyToClipboard(activity, uri)
                        R.string.forward -> ForwardHelper.forward(activity, uri)
                    }
                }
            })
            .build()
    }

    /**
     * Displays the contextual menu for the supplied URI based on its type.
     *
     * @param uri      The URI string that was clicked.
     * @param linkType The determined type of URI.
     */
    fun onLinkClicked(activity: Activity, uri: String, linkType: String) {
        when(linkType) {
            "mention" -> if (!ContactUtils.isSelfUri(uri)) {
                ContactUtils.openProfileByUri(activity, uri)
            }
            "url" -> showUrlMenu(activity, uri)
            "email" -> {
                val matcher: Matcher = Patterns.EMAIL_ADDRESS.matcher(uri)
                showEmailMenu(activity, firstMatch(matcher, uri))
            }
            "phoneProto" -> {
                val matcher: Matcher = ChatUtils.PHONE_PATTERN.matcher(uri)
                showPhoneMenu(activity, firstMatch(matcher, uri), false)
            }
            "uncLinkProt" -> showUrlMenu(activity, uri)
            "callProt" -> showPhoneMenu(activity, uri, true)
            "imProt" -> showImMenu(activity, uri)
        }
    }
}
