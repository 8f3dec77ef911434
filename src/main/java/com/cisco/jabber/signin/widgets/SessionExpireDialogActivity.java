/*
 * Runs the session-expired dialog as its own activity. show() starts it from any context.
 * onMAMCreate fills the texts and records the instance in a static weak reference, which dismiss()
 * uses to finish that instance from outside. A click on button1 asks the framework's life-cycle
 * manager to renew the SSO session before the base class handles the click.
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
 * Tells the user that the single sign-on session has expired. Signing in again asks the framework
 * to re-establish the session; the other button leaves it for later.
 */
public class SessionExpireDialogActivity extends DialogActivity {
    /** The one shown, so that it can be closed when the session is renewed elsewhere. */
    private static WeakReference<SessionExpireDialogActivity> shown = new WeakReference<>(null);

    public static void show(Context context) {
        Intent intent = new Intent(context, SessionExpireDialogActivity.class);
        // NEW_TASK lets a context that is not an activity start it, and SINGLE_TOP reuses the
        // dialog already on top instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /** Closes the dialog if it is showing. */
    public static void dismiss() {
        SessionExpireDialogActivity activity = shown.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        // Each new instance replaces the previous one here, so dismiss() reaches only the latest.
        shown = new WeakReference<>(this);
        setTitle(R.string.session_expired);
        setDialogMessage(R.string.some_services_have_stopped_working);
        setPositiveButtonText(R.string.sign_in);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            JcfServiceManager.getInstance().getLifeCycleManager().renewSSOSession();
        }
        super.onClick(v);
    }
}
