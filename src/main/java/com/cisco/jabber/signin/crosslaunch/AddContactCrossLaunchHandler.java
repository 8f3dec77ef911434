/*
 * Handles add-contact cross launches. The intent is accepted only while Cisco chat is enabled in
 * config, and a URI whose authority is 'addbuddy' (any case) opens AddContactActivity with its
 * screenname query value. Its rate limits also come from config.
 */
package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.contact.contactsearch.AddContactActivity;
import com.cisco.jabber.utils.IntentHandler;
import com.cisco.jabber.utils.Logger;

class AddContactCrossLaunchHandler extends CrossLaunchHandler {
	private static volatile AddContactCrossLaunchHandler instance;

	private AddContactCrossLaunchHandler() {

	}

	/**
	 * Double-checked lazy singleton; the volatile field makes the fully built instance visible to
	 * other threads.
	 */
	public static AddContactCrossLaunchHandler getInstance() {
		if (instance == null) {
			synchronized (AddContactCrossLaunchHandler.class) {
				if (instance == null) {
					instance = new AddContactCrossLaunchHandler();
				}
			}
		}
		return instance;
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		return config.isCiscoChatEnabled();
	}

	@Override
	public void handleCrossLaunch(Intent intent, Activity activity, @Nullable final IntentHandler intentHandler) {
		Uri uri = intent.getData();
		Logger.debug(Logger.LoggerModule.IM, this, "handleAddContactCrossLaunch", "intent uri=%s", uri);

		String screenName = null;
		if ("addbuddy".equalsIgnoreCase(uri.getAuthority())) {
			screenName = uri.getQueryParameter("screenname");
		}
		if (screenName != null) {
			AddContactActivity.start(activity, screenName);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.cross_launch_add_contact;
	}

	@Override
	protected int[] getRateLimit() {
		return config.getAddContactRateLimits();
	}
}
