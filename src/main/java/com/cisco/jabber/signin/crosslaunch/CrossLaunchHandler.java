package com.cisco.jabber.signin.crosslaunch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.CrossLaunchDelegate;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.IntentHandler;
import com.cisco.jabber.utils.Logger;
import app.startup.DialogUtils;

import java.util.ArrayList;

/**
 * Validates each intent against its enabled config and a per-handler rate limit, and can show a
 * blocking dialog. All state resets on sign-in and sign-out.
 */
public abstract class CrossLaunchHandler implements LifeCycleManager.PrimaryServiceListener {
	private boolean disabled = false;
	private boolean limited = false;
	/**
	 * Once set, it stays true until reset.
	 */
	private boolean rateLimited = false;
	private Dialog dialog;

	CrossLaunchDelegate config;

	/**
	 * record the incoming time stamp, for rate limitation validation
	 */
	private ArrayList<Long> timestamps = new ArrayList<>();

	public CrossLaunchHandler(){
		config = JcfServiceManager.getInstance().getConfigManager().getCrossLaunchDelegate();
		JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
	}

	/**
	 * Show the blocking dialog when enabled by the navigation option, otherwise block right away
	 */
	private void handleDisabledState(final Activity activity, final boolean limit) {
		if (Navigator.isSignedIn()) {
			showBlockingDialog(activity, limit);
		}
		else {
			blockAndFinish(activity, limit);
		}
	}

	private void finishCrossLaunchActivity(Activity activity) {
		if (activity instanceof CrossLaunchActivity) {
			activity.finish();
		}
	}

	private boolean isDisabled() {
		return disabled;
	}

	private String buildErrorTitle(final Activity activity, final boolean limit) {
		if (limit) {
			return String.format(activity.getString(R.string.cross_launch_error_dialog_title), activity.getString(getTitleResId()));
		}

		return activity.getString(R.string.cross_launch_error_dialog_title_disable);
	}

	private String buildErrorMessage(final Activity activity, final boolean limit) {
		if (limit) {
			return String.format(activity.getString(R.string.cross_launch_message_limited), activity.getString(getTitleResId()));
		}

		return activity.getString(R.string.cross_launch_message_disable);
	}

	private boolean isLimited() {
		return limited;
	}

	private void setDisabled(boolean disabled_) {
		disabled = disabled_;
	}

	private void setLimited(boolean limit) {
		limited = limit;
	}

	/**
	 * Returns true when the intent is dropped. Result 3 (default) only finishes the activity.
	 * Result 0 opens the app in a new task, but only from CrossLaunchActivity.
	 */
	protected boolean handleValidationResult(int result, Activity activity) {
		boolean dropped = false;
		switch (result) {
			default:
				finishCrossLaunchActivity(activity);
				dropped = true;
			break;
			case 2:
				handleDisabledState(activity, false);
				dropped = true;
			break;
			case 1:
				handleDisabledState(activity, true);
				dropped = true;
			break;
			case 0:
				if (activity instanceof CrossLaunchActivity) {
					openAppInNewTask(activity);
				}
			break;
		}
		return dropped;
	}

	/**
	 * Three different situations,<br/>
	 * 1. Disable ->Show dialog-> Disable faster <br/>
	 * 2. Limit ->Show dialog ->Limit faster <br/>
	 * 3. Success -> Exit fast<br/>
	 *
	 * @return 3:Exit fast; 0:Success; 1:Limit; 2:Disable;
	 */
	protected int validate(Intent intent) {
		boolean matchesIntent = matchesIntent(intent);
		int result;
		if (!matchesIntent) {// Exit fast once the disabled state has already been shown
			// Returns 2 on the first disabled drop, and 3 once blockAndFinish has marked it
			// disabled.
			result = isDisabled() ? 3 : 2;
		}
		else if (isRateLimited()) {
			// Same pattern as disabled: 1 first, then 3 once marked limited.
			result = isLimited() ? 3 : 1;
		}
		else {
			// both disabled and limited should be reverted when use neither
			setLimited(false);
			setDisabled(false);
			result = 0;
		}

		Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "validate", "validate result = %d", result);

		return result;
	}

	private void showBlockingDialog(final Activity activity, final boolean limit) {
		// Only one blocking dialog at a time, so repeated drops while it shows do not stack.
		if (dialog == null || !dialog.isShowing()) {
			dialog = DialogUtils.showMessageWithListener(
					activity, buildErrorTitle(activity, limit),
					buildErrorMessage(activity, limit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							blockAndFinish(activity, limit);
						}
					});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consume all keys, so back cannot dismiss the dialog
					return true;
				}
			});
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Marks the state as shown, so the next drop of the same kind returns 3 and exits without a
	 * dialog.
	 */
	private void blockAndFinish(final Activity activity, final boolean limit) {
		if (limit) {
			setLimited(true);
		} else {
			setDisabled(true);
		}
		finishCrossLaunchActivity(activity);
	}

	protected abstract boolean matchesIntent(Intent intent);

	@StringRes
	protected abstract int getTitleResId();

	public abstract void handleCrossLaunch(Intent intent, Activity activity, @Nullable IntentHandler intentHandler);

	@Override
	public void onPrimaryServiceSignedIn() {
		reset();
	}

	@Override
	public void onPrimaryServiceSignedOut() {
		reset();
	}

	protected boolean isRateLimited() {
		return rateLimited;
	}

	/**
	 * Updating the rate limiting state from the recorded launch time stamps
	 */
	void updateRateLimitState() {
		// Once limited, no more timestamps are recorded until reset.
		if (rateLimited) {
			return;
		}

		// With {2, 10}, launches at 0 s and 4 s are recorded. At 8 s, diff = 8000 <= 10000, so the
		// third launch is limited.
		int applicationCount = getRateLimit()[0];
		int durationSeconds = getRateLimit()[1];
		long now = System.currentTimeMillis();
		if (timestamps.size() >= applicationCount) {
			long diff = now - timestamps.get(timestamps.size() - applicationCount);
			// The 1000L keeps the multiplication in long, so large durations do not overflow int.
			if (diff <= durationSeconds * 1000L) {
				rateLimited = true;
				Logger.info(Logger.LoggerModule.IM, this, "updateRateLimitState", "limted diff=" + diff);
			}
			else {
				// clear all except the latest history which could matter for calculation
				timestamps.subList(0, timestamps.size() - applicationCount).clear();
				timestamps.add(now);
			}
		}
		else {
			timestamps.add(now);
		}
	}

	protected int[] getRateLimit() {
		 // {launch count, window in seconds}. One more launch within the window than the count is
		 // rate limited.
		 return new int[] {2, 10}; // can be configured in sub classes
	}

	/**
	 * Overrides must call super so the flags and timestamps are cleared.
	 */
	protected void reset() {
		disabled = false;
		limited = false;
		rateLimited = false;
		timestamps.clear();
	}

	/**
	 * Start the app in a new task and finish the cross launch activity.
	 */
	void openAppInNewTask(final Activity activity) {
		if (Navigator.isSignedIn() || Navigator.isSigningOut()) {
			Navigator.showHomeActivity(activity, Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			Navigator.startJabberLauncher(activity, Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		finishCrossLaunchActivity(activity);
	}

	/**
	 * @return true if the intent is accepted for dispatching, false if it was dropped
	 */
	boolean dispatchIntent(Intent intent, Activity activity) {
		int result = validate(intent);
		return !handleValidationResult(result, activity);
	}

	public Intent resolveIntent(Intent intent, Activity activity) {
		// Recorded before validation, so the current launch counts toward its own limit. Returns
		// the intent if accepted, or null if dropped.
		updateRateLimitState();
		boolean handled = dispatchIntent(intent, activity);
		return handled ? intent : null;
	}

}
