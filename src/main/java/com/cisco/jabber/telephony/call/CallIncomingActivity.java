/*
 * Full-screen incoming call screen, set up to show over the lock screen. A static weak reference
 * to the current instance lets other code find it, check if it is finishing or end its call. On
 * creation it finishes at once unless the intent's conversation id names an incoming popup
 * conversation; otherwise it shows the incoming call layout. Screen-off broadcasts and volume keys
 * silence the ringtone and vibration. On destroy it drops the instance, unregisters the receiver
 * and clears a still-pending incoming call.
 */
package com.cisco.jabber.telephony.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.JabberUtils;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.startup.DynamicUIUtil;
import app.telephony2.PinPolicy;

import java.lang.ref.WeakReference;

public class CallIncomingActivity extends BaseJabberActivity {
    /**
     * Weak so the static field does not keep a destroyed activity alive; get() may return null.
     */
    private static WeakReference<CallIncomingActivity> instance;
    private final BroadcastReceiver screenOffReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
            JcfServiceManager.getInstance().getRingtoneManager().stopVibration();
        }
    };

    public static void clearInstance() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }

    public static void setInstance(CallIncomingActivity activity) {
        instance = new WeakReference<>(activity);
    }

    public static CallIncomingActivity getInstance() {
        if (instance != null) {
            return instance.get();
        }
        return null;
    }

    /**
     * False both when no instance is set and when it has been collected.
     */
    public static boolean isInstanceFinishing() {
        if (instance != null) {
            CallIncomingActivity activity = instance.get();
            if (activity != null) {
                return activity.isFinishing();
            }
        }
        return false;
    }

    /**
     * These three hooks return false for this screen; what each switches off is decided in
     * BaseJabberActivity.
     */
    @Override
    protected boolean usesCustomToolbar() {
        return false;
    }

    @Override
    protected boolean isMinimizedCallsEnabled() {
        return false;
    }

    @Override
    protected boolean shouldCheckSession() {
        return false;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        DynamicUIUtil.lockPortraitOnPhone(this);
        // The instance and receiver are set up before the early finish below, because onMAMDestroy
        // clears and unregisters them unconditionally; unregistering a receiver never registered
        // throws IllegalArgumentException.
        setInstance(this);
        JabberUtils.setupLockScreenWindow(this, true);
        registerReceiver(this.screenOffReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
        String conversationId = getIntent().getStringExtra("CONVERSATION_ID");
        TelephonyController controller = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "onCreate", "Create CallIncomingActivity");
        // isEmpty covers both null and an empty id; a base layout is set before finishing.
        if (TextUtils.isEmpty(conversationId) || controller.getIncomingConversationForPopup(conversationId) == null) {
            setContentView(R.layout.activity_content_base);
            finish();
            return;
        }
        setContentView(R.layout.call_incoming_activity);
        // These replace both StrictMode policies for the process. The thread policy permits all
        // operations, and the VM policy turns on no detection, so only log penalties are
        // configured.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().penaltyLog().build());
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().penaltyLog().build());
    }

    @Override
    public void onMAMDestroy() {
        clearInstance();
        unregisterReceiver(this.screenOffReceiver);
        // Clears the incoming call state only if the conversation is still pending, so an answered
        // call is left alone.
        endCall(this);
        // Under PinPolicy the ringer and vibration are also stopped here.
        if (PinPolicy.isEnabled()) {
            JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
            JcfServiceManager.getInstance().getRingtoneManager().stopVibration();
        }
        super.onMAMDestroy();
    }

    // Back is swallowed; volume keys silence the ringer instead of changing the volume.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean consumed = true;
        // Volume keys are consumed on both down and up so the volume never changes; only
        // ACTION_DOWN stops the ringer. Keys other than back and volume go to super.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                consumed = false;
            } else if (action == KeyEvent.ACTION_DOWN) {
                JcfServiceManager.getInstance().getRingtoneManager().stopRingtone();
                JcfServiceManager.getInstance().getRingtoneManager().stopVibration();
            }
        }
        return !consumed ? super.dispatchKeyEvent(event) : consumed;
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // A new intent with ANSWER_CALL true answers through the popup fragment; if that fragment
        // is absent, nothing happens.
        if (intent != null && intent.getBooleanExtra("ANSWER_CALL", false)) {
            CallIncomingFragment fragment = (CallIncomingFragment) getSupportFragmentManager().findFragmentById(R.id.call_incoming_popup);
            if (fragment != null) {
                fragment.answerCall();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onBackPressed", "ignore back key");
    }

    /**
     * A null activity returns false; otherwise returns whether its CONVERSATION_ID conversation
     * was still pending.
     */
    public static boolean endCall(CallIncomingActivity activity) {
        if (activity == null) {
            return false;
        }
        boolean result = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().isConversationPending(activity.getIntent().getStringExtra("CONVERSATION_ID"));
        if (result) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setIncomingCall(null);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
