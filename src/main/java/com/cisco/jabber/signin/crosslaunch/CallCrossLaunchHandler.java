/*
 * Places a phone call from a cross-launch intent, using either a tel, ciscotel, sip or clicktocall
 * URI parsed into a list of normalized numbers, or a Jabber phone contact row read through a
 * content resolver. The chosen number stays in the static phoneNumber field until a call starts or
 * the user cancels, and while it is set, later cross launches do nothing. Depending on config, the
 * user first picks from a single-choice dialog; otherwise the first number is called at once. A
 * call starts only when signed in, and a telephony listener retries requestCall one second after
 * the device connects, using the last activity held weakly.
 */
package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.utils.IntentHandler;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import app.telephony2.TelephonyServiceListener;
import keypad.CrossLaunchBackHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallCrossLaunchHandler extends CrossLaunchHandler implements TelephonyServiceListener {
	private static volatile CallCrossLaunchHandler instance;

	/**
	 * Non-empty means a call is pending; it is cleared after CallLauncher.startCall or when the
	 * picker is cancelled.
	 */
	private static String phoneNumber;
	/**
	 * Candidates from the last tel-style URI, indexed by the picker's row position.
	 */
	private String[] phoneNumbers = null;
	private Dialog activeDialog = null;
	private Dialog choiceDialog = null;
	/**
	 * Weak reference, so a pending retry does not keep a finished activity reachable; the retry is
	 * skipped once it has been collected.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * True while the picker is open; requestCall returns early then, so a connection retry does
	 * not open a second picker.
	 */
	private boolean choiceDialogShown = false;

	private CallCrossLaunchHandler() {
		// Registered here, so a pending call can be retried when the device connects. reset
		// removes it and handleCrossLaunch registers it again.
		JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addTelephonyServiceListener(this);
	}

	/**
	 * Builds and shows the picker over phoneNumbers with index 0 preselected. phoneNumber already
	 * holds phoneNumbers[0] from handleTelScheme, so pressing Call without changing the selection
	 * calls the first number. Cancel and back both clear phoneNumber and return to the calling
	 * app.
	 */
	private void showNumberChoiceDialog(final Activity activity) {
		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				CrossLaunchBackHelper.fromCrossLaunch = true;
				choiceDialogShown = false;
				// placeCall keeps phoneNumber when not signed in, so the connection listener can
				// offer it again.
				placeCall(activity);
			}
		};

		final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				phoneNumber = null;
				choiceDialogShown = false;
				CrossLaunchBackHelper.returnToCaller(activity);
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				phoneNumber = null;
				choiceDialogShown = false;
				CrossLaunchBackHelper.returnToCaller(activity);
			}
		};

		DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Selecting a row only updates the number; the call starts from the positive
				// button.
				phoneNumber = phoneNumbers[which];
			}
		};

		// Drops a picker left over from an earlier request before building a new one.
		if (choiceDialog != null) {
			choiceDialog.dismiss();
		}

		final String title = activity.getString(R.string.cross_launch_dialog_title_phone);
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(activity).setTitle(title);

		builder.setPositiveButton(activity.getString(R.string.cross_launch_call), positiveListener);
		builder.setNegativeButton(activity.getString(R.string.cancel), negativeListener);
		builder.setSingleChoiceItems(phoneNumbers, 0, choiceListener);

		choiceDialog = builder.create();
		choiceDialog.setOnCancelListener(onCancelListener);
		// Touching outside does not cancel, but back still fires onCancelListener.
		choiceDialog.setCanceledOnTouchOutside(false);
		choiceDialog.show();
		choiceDialogShown = true;
	}

	public static CallCrossLaunchHandler getInstance() {
		if (instance == null) {
			synchronized (CallCrossLaunchHandler.class) {
				if (instance == null) {
					instance = new CallCrossLaunchHandler();
				}
			}
		}
		return instance;
	}

	@Override
	protected boolean matchesIntent(Intent intent) {
		Uri uri = intent.getData();
		// Config decides per scheme and MIME type whether call launches are enabled.
		return config.isCallProtocolEnabled(uri.getScheme(), intent.getType());
	}

	/**
	 * Splits the uri authority at ';' into distinct normalized numbers.
	 */
	private String[] parsePhoneNumbers(Uri uri) {
		// A null URI yields an empty array, which handleTelScheme treats the same as no number.
		if (uri == null)
			return new String[0];

		String authority = uri.getAuthority();
		String phoneNumber_s = authority.trim();
		// Undoes the escapes added by the caller's Uri.encode before splitting.
		phoneNumber_s = Uri.decode(phoneNumber_s);

		// An empty authority returns null rather than an empty array; the caller handles both.
		if (TextUtils.isEmpty(phoneNumber_s))
			return null;

		List<String> phoneNumbers = new ArrayList<>();
		// Example: parts 'A', ' B' and 'A' give [normalize(A), normalize(B)]. Each part is trimmed
		// before normalizing, duplicates are compared after normalization, empty results are
		// dropped, and first-seen order is kept.
		if (phoneNumber_s.contains(";")) {
			String[] seperated = TextUtils.split(phoneNumber_s, ";");

			for (String phone_s : seperated) {
				phone_s = phone_s.trim();

				phone_s = normalizeNumber(phone_s);

				if (!TextUtils.isEmpty(phone_s) && !phoneNumbers.contains(phone_s))
					phoneNumbers.add(phone_s);

			}
		}
		else {
			phoneNumber_s = normalizeNumber(phoneNumber_s);

			// A lone number is added without the emptiness check, so this branch always yields
			// exactly one entry.
			phoneNumbers.add(phoneNumber_s);
		}

		return phoneNumbers.toArray(new String[phoneNumbers.size()]);
	}

	/**
	 * Splits the number at a comma with JabberUtils helpers and re-appends the trailing part
	 * unchanged. Only a base that is not a valid SIP URI is converted to keypad digits.
	 */
	private String normalizeNumber(String phone_s) {
		String baseNumber = JabberUtils.stripAfterComma(phone_s);
		String sessionId = JabberUtils.substringFromComma(phone_s);

		if (!JabberUtils.isValidSipUri(baseNumber))
			baseNumber = JabberUtils.toPhoneKeypadDigits(baseNumber) + sessionId;
		else
			baseNumber += sessionId;

		phone_s = baseNumber;
		return phone_s;
	}

	/**
	 * Returns true when the intent was consumed, including when parsing threw, so
	 * handleCrossLaunch skips the contact path. Returns false for other schemes or when no number
	 * was parsed.
	 */
	private boolean handleTelScheme(Intent intent, Activity activity) {
		Uri uri = intent.getData();
		String scheme = intent.getScheme();
		if (TextUtils.isEmpty(scheme))
			return false;

		if (!scheme.equals("tel") && !scheme.equals("ciscotel") &&  !scheme.equals("sip")
				&& !scheme.equals("clicktocall"))
			return false;

		try {
			uri = CrossLaunchUriHelper.normalizeUri(uri);
			// Re-encodes the normalized URI while keeping ',:/@;?=&' literal, so it parses back
			// with the same structure before the authority is split.
			phoneNumbers = parsePhoneNumbers(Uri.parse(Uri.encode(uri.toString(), ",:/@;?=&")));
			CrossLaunchBackHelper.setBackSchema(uri
					.getQueryParameter("CrossLaunchBackSchema"));
			CrossLaunchBackHelper.setBackAppName(uri
					.getQueryParameter("CrossLaunchBackAppName"));
		}
		catch (Exception e) {
			Logger.error(Logger.LoggerModule.TELEPHONY, this, "handleCallCrossLaunch", "error : %s", e.getMessage());

			// Clears both fields so a failed parse leaves no pending call behind.
			phoneNumber = null;
			phoneNumbers = null;
			return true;
		}

		if (phoneNumbers == null || phoneNumbers.length < 1) {
			return false;
		}

		// Defaults to the first number; the picker, if shown, may replace it.
		phoneNumber = phoneNumbers[0];
		requestCall(activity);
		return true;
	}

	private void handleContactPhone(Intent intent, Activity activity) {
		// Only the Jabber phone contact MIME type is handled here; other intents are left without
		// any effect.
		if (intent.getType() == null || !TextUtils.equals(intent.getType(), "vnd.android.cursor.item/vnd.com.cisco.jabber.phone")) {
			return;
		}

		Uri uri = intent.getData();
		Cursor cursor = null;
		try {
			cursor = com.microsoft.intune.mam.client.content.MAMContentResolverManagement.query(activity.getContentResolver(), uri, null, null, null, null);
			if (cursor != null) {
				boolean couldMove = cursor.moveToFirst();
				String info = "cursor.getCount=" + cursor.getCount() + ",couldMove=" + couldMove;
				Logger.debug(Logger.LoggerModule.TELEPHONY, this, "handleCallCrossLaunch", info);
				// Walks the rows to the first non-empty data3 value, converts it to keypad digits
				// and calls it directly, without the picker.
				while (couldMove) {
					phoneNumber = cursor.getString(cursor.getColumnIndex("data3"));
					Logger.debug(
						Logger.LoggerModule.TELEPHONY, this, "handleCallCrossLaunch", "phoneNumber from Contacts is %s", phoneNumber);
					if (!TextUtils.isEmpty(phoneNumber)) {
						phoneNumber = JabberUtils.toPhoneKeypadDigits(phoneNumber);
						CrossLaunchBackHelper.fromCrossLaunch = true;
						placeCall(activity);
						break;
					}
					couldMove = cursor.moveToNext();
				}
			}
		}
		catch (Exception e) {
			Logger.error(Logger.LoggerModule.TELEPHONY, this, "handleCallCrossLaunch", "Exception: %s", e);
		}
		finally {
			// Closes the cursor on every path, including after an exception.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Starts a call only with a non-empty number while signed in, then clears the number. When
	 * signed out, the number stays pending for the retry after the device connects.
	 */
	private void placeCall(final Activity activity) {
		if (this.activeDialog != null && this.activeDialog.isShowing()) {
			this.activeDialog.dismiss();
		}

		boolean isSignedIn = JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn();
		if (!TextUtils.isEmpty(phoneNumber) && isSignedIn) {
			CallLauncher.startCall(activity, phoneNumber, true);
			phoneNumber = null;
		}
	}

	private void requestCall(final Activity activity) {
		// While a picker is open, it already owns the pending number.
		if (choiceDialogShown) {
			return;
		}

		// Config chooses between letting the user pick a number and calling phoneNumber at once.
		boolean showSelectNumberScreen = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isSelectNumberScreenEnabled();
		if (showSelectNumberScreen) {
			showNumberChoiceDialog(activity);
		}
		else {
			CrossLaunchBackHelper.fromCrossLaunch = true;
			placeCall(activity);
		}
	}

	@Override
	public void handleCrossLaunch(Intent intent, Activity activity, @Nullable IntentHandler intentHandler) {
		// Keeps the latest activity for the delayed retry in onConnectionStatusChanged2.
		activityRef = new WeakReference<>(activity);
		JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addTelephonyServiceListener(this);
		// A pending number blocks new launches until the call starts or the user cancels.
		if (TextUtils.isEmpty(phoneNumber)) {
			// Tel-style URIs are tried first, and the contact path runs only when handleTelScheme
			// returns false.
			if (!handleTelScheme(intent, activity)) {
				handleContactPhone(intent, activity);
			}
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.cross_launch_calls;
	}

	@Override
	protected int[] getRateLimit() {
		return config.getTelephonyRateLimits();
	}

	@Override
	protected void reset() {
		super.reset();
		// After sign-in or sign-out, this instance also stops receiving connection events until the
		// next cross launch registers it again.
		JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().removeTelephonyServiceListener(this);
	}

	/* ---------------- TelephonyServiceListener ------------ */
	@Override
	public void onServiceReset() {}

	@Override
	public void onLineCountChanged(int count) {}

	@Override
	public void onRegistrationChanged(boolean registered, String info) {}

	@Override
	public void onConnectionStatusChanged2(final TelephonyDeviceConnectionStatus status) {
		// Only a Connected status with a pending number triggers the retry; all other listener
		// events are ignored.
		if (TelephonyDeviceConnectionStatus.Connected.equals(status) &&
				!TextUtils.isEmpty(phoneNumber)){
			// Retry the pending call one second after the device is connected.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skipped when no cross launch has set activityRef yet or the activity has
					// been collected.
					if (activityRef != null && activityRef.get() != null) {
						requestCall(activityRef.get());
					}
				}
			}, 1000);
		}
	}

	@Override
	public void onConnectionFailed(TelephonyDeviceConnectionFailureReason reason) {}

	@Override
	public void onAuthenticationChanged(TelephonyAuthenticationStatus status) {}

	@Override
	public void onCapabilitiesChanged(boolean canGroupConversation, boolean canVideoCall) {}

	@Override
	public void onConversationsChanged(TelephonyConversationVector added, TelephonyConversationVector removed) {}

	@Override
	public void onConversationListChanged(TelephonyConversationVector added, TelephonyConversationVector removed) {}

	@Override
	public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode code, String title) {}
}
