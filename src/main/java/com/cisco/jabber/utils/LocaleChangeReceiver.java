/*
 * Listens for broadcasts; on a locale change it first refreshes the app locale and then notifies
 * the system service manager. Other broadcast actions are ignored.
 */
package com.cisco.jabber.utils;

import android.content.Context;
import android.content.Intent;

import com.cisco.jabber.service.JcfServiceManager;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

public class LocaleChangeReceiver extends MAMBroadcastReceiver {
    /**
     * Handles a change in locale
     *
     * @param context context
     * @param intent  intent
     */
    @Override
    public void onMAMReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            LocaleUtils.updateLocale();
            // Notifies only after LocaleUtils has applied the new locale.
            JcfServiceManager.getInstance().getSystemServiceManager().notifyLocaleChanged();
        }
    }
}
