/*
 * Hosts the call screen for one conversation at a time. onMAMCreate builds and starts a
 * CallInProgressPresenter, checks the intent's conversation id, and either asks the presenter to
 * switch to it or, on recreation, only records it. The presenter then drives the screen through
 * the PresenterView callbacks, which swap the conversation fragment, show or drop the second-call
 * bar, and close the screen. onMAMDestroy stops the presenter and the rating listener.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;

import app.ui.showable.CallMultipleBarFragment;
import app.ui.showable.CallRatingPrompter;

/**
 * The call screen. It shows one call at a time in a CallConversationFragment, switches to the
 * next call when that one ends, shows a bar for a second call, and closes when no call is left.
 */
public class CallInProgressActivity extends BaseJabberActivity implements CallInProgressPresenter.PresenterView {
    private static final String EXTRA_CONVERSATION_ID = "CONVERSATION_ID";
    /**
     * Fragment tags; the second-call tag is how showSecondCallBar finds the bar it may remove.
     */
    private static final String TAG_CONVERSATION = "call conversation";
    private static final String TAG_SECOND_CALL = "second call bar";

    private CallInProgressPresenter presenter;
    private final CallRatingPrompter ratingPrompter = new CallRatingPrompter();
    /**
     * The conversation on screen. It stays null until onConversationSwitched reports one or the
     * activity is recreated, and resume and key handling do nothing while it is null.
     */
    private String conversationId;

    @Override
    protected boolean isMinimizedCallsEnabled() {
        return false;
    }

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        setContentView(R.layout.call_in_progress_activity);
        presenter = new CallInProgressPresenter(this, this);
        presenter.start();
        String id = getIntent().getStringExtra(EXTRA_CONVERSATION_ID);
        // An id the presenter does not know closes the screen at once. The return skips the switch
        // below, but the presenter is already started and onMAMDestroy still stops it.
        if (!presenter.hasConversation(id)) {
            Logger.warn(Logger.LoggerModule.TELEPHONY, this, "onMAMCreate", "no conversation %s", id);
            finish();
            return;
        }
        // On a fresh start the presenter switches to the call. After recreation the fragment
        // manager restores the conversation fragment itself, so only the id is kept and no second
        // fragment replaces it.
        if (savedInstanceState == null) {
            presenter.switchConversation(id);
        } else {
            conversationId = id;
        }
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        setIntent(intent);
        String id = intent.getStringExtra(EXTRA_CONVERSATION_ID);
        // A request for the call already shown is ignored so its fragment is not rebuilt; an
        // unknown id leaves the current call on screen.
        if (presenter != null && !TextUtils.equals(id, conversationId) && presenter.hasConversation(id)) {
            presenter.switchConversation(id);
        }
    }

    @Override
    public void onMAMResume() {
        super.onMAMResume();
        if (presenter != null && conversationId != null) {
            presenter.ensureAudioActive();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (presenter != null) {
            presenter.applyDisplayRotation();
        }
    }

    @Override
    public void onMAMDestroy() {
        if (presenter != null) {
            presenter.stop();
        }
        ratingPrompter.removeListener();
        super.onMAMDestroy();
    }

    /**
     * Keys the screen does not use go to the current call's key listeners as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press goes to the shown call's delegate first; the return value is still the
        // default handling's.
        if (conversationId != null) {
            TelephonyConversationDelegate delegate = JcfServiceManager.getInstance().getTelephonyServiceManager()
                    .getTelephonyController().getOrCreateDelegateById(conversationId);
            if (delegate != null) {
                delegate.dispatchKeyDown(event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The control bar's resume button: the held call goes on. */
    void resumeConversation(String id) {
        presenter.resumeConversation(id);
    }

    // ---------------------------------------------------------------- PresenterView

    @Override
    public void onConversationSwitched(String newCall) {
        // Set first so that key, resume and new-intent handling already refer to the new call.
        conversationId = newCall;
        ratingPrompter.trackConversation(newCall);
        TelephonyConversationDelegate delegate = JcfServiceManager.getInstance().getTelephonyServiceManager()
                .getTelephonyController().getOrCreateDelegateById(newCall);
        // commitAllowingStateLoss lets a switch that arrives after the state was saved go through
        // instead of throwing. Such a change can be lost if the activity is then recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.call_conversation_container, CallConversationFragment.newInstance(newCall, delegate),
                        TAG_CONVERSATION)
                .commitAllowingStateLoss();
        if (delegate != null) {
            setTitle(presenter.getCallTitle());
        }
    }

    @Override
    public void onNoConversationLeft() {
        // After the last call the user may be asked to rate the app.
        ratingPrompter.removeListener();
        ratingPrompter.promptRating(this);
        finish();
    }

    @Override
    public void showSecondCallBar(boolean toShow, String secondId) {
        Fragment current = getSupportFragmentManager().findFragmentByTag(TAG_SECOND_CALL);
        // A show request always puts a new bar for secondId in place of any old one. A show
        // request with a null id is handled as a hide, and hiding with no bar present does
        // nothing.
        if (toShow && secondId != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.call_second_call_bar, CallMultipleBarFragment.newInstance(secondId), TAG_SECOND_CALL)
                    .commitAllowingStateLoss();
        } else if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
    }
}
