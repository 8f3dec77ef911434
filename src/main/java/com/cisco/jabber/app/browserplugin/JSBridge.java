/*
 * Turns three page-callable JavaScript requests into app actions. The locale request becomes a
 * LocaleRequestEvent on the default EventBus. Presence subscriptions and badge counts go to
 * BrowserPluginManager. Those two re-post their work onto the main thread through one shared
 * Handler, so the contact lookup and the manager are touched only from there.
 */
package com.cisco.jabber.app.browserplugin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;

import org.greenrobot.eventbus.EventBus;

/**
 * The object a browser plugin page reaches as "external". Its requests are answered by calling the
 * page's OnLocaleInfoAvailable, OnPresenceStateChanged and OnTelephonyConversationStateChanged
 * functions (see BrowserPluginLaunchFragment). Calls arrive on a WebView thread and are handed to
 * the main thread.
 */
public class JSBridge {
    /**
     * Bound to the main looper, so every Runnable posted here runs on the main thread, whatever
     * thread the WebView calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Asks for the user's locale; answered through OnLocaleInfoAvailable. */
    @JavascriptInterface
    public void GetUserLocale() {
        // Posted straight from the calling thread, without going through mainHandler as the other
        // two methods do.
        EventBus.getDefault().post(new LocaleRequestEvent());
    }

    /** Watches the presence of a contact; changes are sent through OnPresenceStateChanged. */
    @JavascriptInterface
    public void SubscribePresence(final String jid) {
        mainHandler.post(() -> {
            Contact contact = ContactUtils.getContactByUri(jid);
            BrowserPluginManager manager = BrowserPluginManager.getInstance();
            // An unknown JID or a missing manager drops the request, and the page gets no reply.
            if (contact != null && manager != null) {
                manager.forwardContact(contact);
            }
        });
    }

    /** Sets the number shown on the tab's badge. */
    @JavascriptInterface
    public void SetNotificationCount(final int count) {
        mainHandler.post(() -> {
            BrowserPluginManager manager = BrowserPluginManager.getInstance();
            if (manager != null) {
                manager.setHitCount(count);
            }
        });
    }
}
