/*
 * Bound service that returns one of two binders. Binds whose action equals
 * android.content.SyncAdapter, compared without case, get the contact sync adapter's binder; any
 * other action gets the account authenticator's. onCreate must run before binding so that both
 * objects exist.
 */
package com.cisco.jabber.service.contact.delegate.sync.authenticator;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import contact.sync.ContactSyncAdapter;
import com.cisco.jabber.utils.Logger;
import com.microsoft.intune.mam.client.app.MAMService;

public class AuthenticationService extends MAMService {

    private SyncAccountAuthenticator authenticator;
    /**
     * Static, so one adapter is created per process and reused when the service is created again,
     * while the authenticator is rebuilt on each onCreate.
     */
    private static ContactSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug(Logger.LoggerModule.CONTACT, this, "onCreate", "Authentication Service started.");
		authenticator = new SyncAccountAuthenticator(this);
		if (syncAdapter == null) {
			syncAdapter = new ContactSyncAdapter(this, false);
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug(Logger.LoggerModule.CONTACT, this, "onDestroy", "Authentication Service stopped.");
		super.onDestroy();
	}

	@Override
	public IBinder onMAMBind(Intent intent) {
		Logger.debug(Logger.LoggerModule.CONTACT, this, "onDestroy", "getBinder()...  returning the AccountAuthenticator binder for intent  %s", intent);
		String intentAction = intent.getAction();
		if (!TextUtils.isEmpty(intentAction) && intentAction.equalsIgnoreCase("android.content.SyncAdapter")) {
			return syncAdapter.getSyncAdapterBinder();
		} else {
			return authenticator.getIBinder();
		}
	}

}
