/*
 * Fallback for intents that no other handler claims. matchesIntent is always false, so validation
 * treats the launch as disabled, showing the blocking dialog when signed in, and handleCrossLaunch
 * only logs.
 */
package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.IntentHandler;
import com.cisco.jabber.utils.Logger;

class NoOpCrossLaunchHandler extends CrossLaunchHandler {
	@Override
	public void handleCrossLaunch(Intent intent, Activity activity, @Nullable IntentHandler intentHandler) {
		Logger.info(Logger.LoggerModule.LIFECYCLE, this, "handleCrossLaunch", "Not Find Cross Launch Intent");
	}

	@Override
	protected int getTitleResId() {
		return R.string.empty_string;
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		return false;
	}
}
