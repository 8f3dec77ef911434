/*
 * Routes cross-launch intents to a handler in three steps: first by action (send actions go to
 * ShareFileCrossLaunchService), then by URI scheme, then by MIME type, falling back to a no-op
 * handler that matches nothing. stashIntent validates the intent, counts it for rate limiting and
 * keeps it in one static slot. dispatchPending later validates it again and, if it is accepted,
 * runs the handler and clears the slot.
 */
package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.cisco.jabber.utils.IntentHandler;

public class CrossLaunchDispatcher {

	private static final CrossLaunchHandler defaultHandler = new NoOpCrossLaunchHandler();
	/**
	 * Single slot: a newer stash replaces an older intent, and a rejected one clears it.
	 */
	private static Intent pendingIntent;

	private static CrossLaunchHandler selectHandler(Intent intent) {
		String action = intent.getAction();
		CrossLaunchHandler handler = handlerForAction(action);
		// ACTION_VIEW and unknown actions fall through to the scheme lookup; a URI without a
		// scheme skips that lookup.
		if (handler instanceof NoOpCrossLaunchHandler) {
			Uri uri = intent.getData();
			if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
				String scheme = uri.getScheme();
				handler = handlerForScheme(scheme);
			}
		}

		// Example: a contact-row intent with a content URI and type
		// vnd.android.cursor.item/vnd.com.cisco.jabber.phone has no matching scheme, so it reaches
		// CallCrossLaunchHandler here.
		if (handler instanceof NoOpCrossLaunchHandler) {
			String mimeType = intent.getType();
			handler = handlerForMimeType(mimeType);
		}

		return handler;
	}

	private static CrossLaunchHandler handlerForAction(String action) {
		CrossLaunchHandler handler = defaultHandler;
		if (action != null) {
			switch (action) {
			case Intent.ACTION_SEND:
			case Intent.ACTION_SEND_MULTIPLE:
				handler = ShareFileCrossLaunchService.INSTANCE;
				break;
			case Intent.ACTION_VIEW:
				break;
			}
		}
		return handler;
	}

	private static CrossLaunchHandler handlerForMimeType(String mimeType) {
		if ((mimeType != null) && TextUtils.equals(mimeType, "vnd.android.cursor.item/vnd.com.cisco.jabber.phone")) {
			return CallCrossLaunchHandler.getInstance();
		}
		return defaultHandler;
	}

	private static CrossLaunchHandler handlerForScheme(String scheme) {
		// Matching is case-sensitive, so 'TEL' falls back to the default handler.
		switch (scheme) {
		case "im":
		case "ciscoim":
		case "imto":
		case "xmpp":
			return ChatCrossLaunchHandler.getInstance();
		case "tel":
		case "ciscotel":
		case "sip":
		case "clicktocall":
			return CallCrossLaunchHandler.getInstance();
		case "ciscojabber":
			return ProvisionCrossLaunchHandler.getInstance();
		case "ciscochat":
			return AddContactCrossLaunchHandler.getInstance();
		}
		return defaultHandler;
	}

	/**
	 * Finds the handler for the intent and keeps the intent as pending
	 * if the handler accepts it, otherwise clears the pending intent.
	 */
	static void stashIntent(Intent intent, Activity activity) {
		CrossLaunchHandler handler = selectHandler(intent);
		// resolveIntent also records a timestamp for rate limiting, so every stash counts even if
		// the intent is later dropped.
		pendingIntent = handler.resolveIntent(intent, activity);
	}

	/**
	 * Validates again without recording a timestamp, and has the same side effects: a blocking
	 * dialog, finishing the activity or opening the app.
	 */
	private static boolean canHandle(Intent intent, Activity activity) {
		CrossLaunchHandler handler = selectHandler(intent);

		return handler.dispatchIntent(intent, activity);
	}

	/**
	 * Dispatch the pending intent to the corresponding CrossLaunchHandler<br>
	 * and clear it once it has been handled
	 */
	public static void dispatchPending(Activity activity, @Nullable IntentHandler intentHandler) {
		if (pendingIntent == null)
			return;

		// A rejected intent stays pending, so a later call can dispatch it once validation passes.
		if (canHandle(pendingIntent, activity)) {
			CrossLaunchHandler handler = selectHandler(pendingIntent);
			handler.handleCrossLaunch(pendingIntent, activity, intentHandler);
			pendingIntent = null;
		}
	}
}
