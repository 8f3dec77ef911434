/*
 * Wraps the framework's IM conversation service as a service component and sets up the shared text
 * processor that turns message text into HTML. initialize must run before any conversation lookup,
 * because it creates the InstantMessageManager delegate that both lookup methods forward to. It
 * also starts a coroutine that loads emoticons on the IO dispatcher, then registers them and the
 * link, emoticon and mention templates on the main thread. It registers with the event bus and
 * watches one config key, so a later change to that key re-applies the phone number format.
 */
package com.cisco.jabber.service.im

import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageConversationService
import com.cisco.jabber.jcf.servicefactory.SFHelper
import com.cisco.jabber.service.JcfServiceManager
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent
import com.cisco.jabber.service.file.JabberFilesManager
import com.cisco.jabber.utils.Logger
import app.service.ServiceComponent
import app.ui.emoticons.EmoticonManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImServiceManager(serviceManager: JcfServiceManager) : ServiceComponent<InstantMessageConversationService>(serviceManager) {

    /**
     * Reading this before initialize has run throws UninitializedPropertyAccessException.
     */
    lateinit var imServiceDelegate: InstantMessageManager

    init {
        // Set at construction, so getImPresenceService works even before initialize.
        payload = SFHelper.getIMConversationService()
    }

    private fun emoticonParseTask() {
        // initialize only launches this; the emoticons and templates are in place some time after
        // it returns.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                EmoticonManager.getInstance().initialize(JabberApplication.getInstance())
            }
            val jcfTextProcessorModule = JcfServiceManager.getInstance().textProcessor
            // Each emoticon is registered under its main text and again under each alternate, all
            // with the same name and path, so several spellings give the same image.
            EmoticonManager.getAllEmoticons().forEach {
                val text = it.getText(JabberApplication.getAppContext())
                val name = it.getName(JabberApplication.getAppContext())
                jcfTextProcessorModule.AddEmoticonEx(text, name, it.rpath, "")
                it.alternates.forEach { alternateText ->
                    jcfTextProcessorModule.AddEmoticonEx(alternateText, name, it.rpath, "")
                }
            }
            // Animated emoticons are registered only under their main text, with no alternates.
            EmoticonManager.getAnimateEmoticons().forEach {
                jcfTextProcessorModule.AddEmoticonEx(it.getText(JabberApplication.getAppContext()), it.getName(JabberApplication.getAppContext()), it.rpath, "")
            }

            jcfTextProcessorModule.SetAllowInnerHTMLInFormattedUrl(true)
            // In each link template, $1 goes into the tooltip and the click handler and $2 becomes
            // the link text; href is "#", so the link acts only through the script handler.
            val safeLinkTemplate = "<a class=\"jabberlink\" href=\"#\" tooltip=\"\$1\" onclick=\"jabberEventHandle.clickJabberLink(event, '\$1', 'url')\">\$2</a>"
            jcfTextProcessorModule.SetURLReplacementFormat(safeLinkTemplate)

            // Enable jabber link handle for email formatting
            jcfTextProcessorModule.SetEmailReplacementFormat("<a class=\"jabberlink\" href=\"#\" tooltip=\"mailto:\$1\" onclick=\"jabberEventHandle.clickJabberLink(event, '\$1', 'email')\">\$1</a>")

            //Enable callproto handle
            jcfTextProcessorModule.SetCallProtocolReplacementFormat("<a class=\"jabberlink\" href=\"#\" tooltip=\"\$1\" onclick=\"jabberEventHandle.clickJabberLink(event, '\$1', 'callProt')\">\$2</a>")
            //Enable improto handle
            jcfTextProcessorModule.SetIMProtocolReplacementFormat("<a class=\"jabberlink\" href=\"#\" tooltip=\"\$1\" onclick=\"jabberEventHandle.clickJabberLink(event, '\$1', 'imProt')\">\$2</a>")
            //Enable smb handle
            jcfTextProcessorModule.SetUNCLinkProtocolReplacementFormat("<a class=\"jabberlink\" href=\"#\" tooltip=\"smb:\$1\" onclick=\"jabberEventHandle.clickJabberLink(event, 'smb:\$1', 'uncLinkProt')\">\$2</a>")

            // $5 fills both width and height, so emoticon images are drawn square.
            jcfTextProcessorModule.SetStaticEmoticonReplacementFormat("<img class=\"emoticonStatic\" title=\"\$1\" src=\"\$2\" name=\"\$3\" alt=\"\$4\" draggable=\"false\" width=\"\$5px\" height=\"\$5px\"/>")
            jcfTextProcessorModule.SetAnimatedEmoticonReplacementFormat("<img class=\"emoticonAnimated\" title=\"\$1\" src=\"\$2\" name=\"\$3\" alt=\"\$4\" draggable=\"false\" width=\"\$5px\" height=\"\$5px\"/>")
            jcfTextProcessorModule.SetContactReplacementFormat("<mention uri=\"\$1\" type=\"\$2\" displayType=\"mention\">\$3</mention>")

            // Applied last here and again on each change to the watched config key.
            ImServiceManager.setPhoneNumberFormat()
        }
    }

    override fun initialize() {
        emoticonParseTask()
        imServiceDelegate = InstantMessageManager()
        imServiceDelegate.initialize()
        EventBus.getDefault().register(this)
        // Watching the key lets a ConfigChangedEvent for it reach onEvent.
        JcfServiceManager.getInstance().configManager.watchConfig("EnableConvertNumberToURI")
    }

    /**
     * Forwards to the same delegate call as getConversation, so both give the same result for a
     * URI.
     */
    fun findConversation(uri: String): IMConversation? {
        return imServiceDelegate.getOrCreateActiveConversation(uri)
    }

    fun getInstantMessageManager(): InstantMessageManager = imServiceDelegate

    /** The framework's IM service itself. */
    fun getImPresenceService(): InstantMessageConversationService = payload

    /**
     * The conversation wrapper for the URI, or null when the service has no conversation for it.
     */
    fun getConversation(uri: String): IMConversation? {
        return imServiceDelegate.getOrCreateActiveConversation(uri)
    }

    fun hasPendingFileTransfer(): Boolean {
        return JabberFilesManager.getInstance().hasPendingTransfer()
    }

    /**
     * Runs on the main thread, and only the watched key leads to an update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(configChangedEvent: ConfigChangedEvent) {
        if (configChangedEvent.hasKey("EnableConvertNumberToURI")) {
            setPhoneNumberFormat()
        }
    }

    companion object {
        private fun setPhoneNumberFormat() {
            // The setting is read again on each call. When it is off, the format is just $2, the
            // part the link templates use as link text, so numbers stay plain text with no link.
            val phoneNumberFormat = if (JcfServiceManager.getInstance().configManager.settingsDelegate.isConvertNumberToUriEnabled()) {
                "<a class=\"jabberlink\" href=\"#\" tooltip=\"tel://\$1\" onclick=\"jabberEventHandle.clickJabberLink(event, '\$1', 'phoneProto')\">\$2</a>"
            } else "\$2"
            Logger.info(Logger.LoggerModule.IM, this, "ImServiceManager.setPhoneNumberFormat", phoneNumberFormat)
            JcfServiceManager.getInstance().textProcessor.SetPhoneNumberReplacementFormat(phoneNumberFormat)
        }
    }
}
