/*
 * The static show method starts the activity with the seconds left. onMAMCreate records the
 * instance and builds the message from those seconds. The positive button asks the life-cycle
 * manager to renew the OAuth session. The static dismiss method finishes the recorded instance
 * from anywhere, if it is still alive.
 */
package com.cisco.jabber.signin.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.DialogActivity;
import com.cisco.jabber.service.JcfServiceManager;

/**
 * Warns that the session will end soon (the refresh token is about to expire) and offers to renew
 * it now.
 */
public class RefreshTokenAboutToExpireDialogActivity extends DialogActivity {
    /** The one shown, so that it can be closed when the session is renewed elsewhere. */
    private static WeakReference<RefreshTokenAboutToExpireDialogActivity> shown = new WeakReference<>(null);
    private static final String EXTRA_REMAINING_SECONDS = "remaining_seconds";

    /**
     * @param remainingSeconds the time left on the refresh token, in seconds
     */
    public static void show(Context context, int remainingSeconds) {
        Intent intent = new Intent(context, RefreshTokenAboutToExpireDialogActivity.class);
        intent.putExtra(EXTRA_REMAINING_SECONDS, remainingSeconds);
        // NEW_TASK allows starting from a context that is not an activity. SINGLE_TOP stops a
        // second copy from starting while one is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /** Closes the dialog if it is showing. */
    public static void dismiss() {
        RefreshTokenAboutToExpireDialogActivity activity = shown.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // A weak reference, so the static field does not keep a destroyed activity alive.
        shown = new WeakReference<>(this);
        int seconds = getIntent().getIntExtra(EXTRA_REMAINING_SECONDS, 0);
        // Whole minutes, rounded up, so that a few seconds left still read as one minute.
        int minutes = Math.max(1, (seconds + 59) / 60);
        setTitle(R.string.session_needs_renewal_title);
        // minutes is passed twice: once to pick the plural form and once as the format argument.
        setDialogMessage(getResources().getQuantityString(R.plurals.session_expires_in_minutes, minutes, minutes));
        setPositiveButtonText(R.string.renew_session);
        setNegativeButtonText(R.string.later);
    }

    @Override
    public void onClick(View v) {
        // android.R.id.button1 is the positive button, and renewal is requested before the base
        // class handles the click.
        if (v.getId() == android.R.id.button1) {
            JcfServiceManager.getInstance().getLifeCycleManager().renewOAuthSession();
        }
        super.onClick(v);
    }
}
