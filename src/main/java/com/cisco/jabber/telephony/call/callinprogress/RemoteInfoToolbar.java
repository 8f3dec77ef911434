/*
 * Renders the in-call header bar: the remote party's name, a call-state line, a call-duration
 * chronometer, and a secondary status line for hold, park or preservation. updateChronoBar2 is the
 * entry point. It reads the state from a TelephonyConversationDelegate and then sets, in order,
 * the caller name, the state line, and the chronometer with its status line. Call states are
 * compared by their toString values. show and hide slide the bar in from the top or out to the top
 * with an 80 ms translate animation, tracked by the showing flag.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;

import java.util.concurrent.TimeUnit;

import app.compat.ViewUtils;
import app.ui.showable.Showable;

public class RemoteInfoToolbar extends Toolbar implements Showable {

    private TextView   callerNameText;
    private TextView   callStatusText;
    private Chronometer durationChronometer;
    private TextView chronoStatusText;
    /**
     * Starts true because the bar is visible once inflated; show and hide animate only when this
     * flag actually changes.
     */
    private boolean showing = true;

    public RemoteInfoToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflates the content layout into this toolbar itself, so the four view fields exist only
        // after inflation finishes.
        LayoutInflater.from(getContext()).inflate(R.layout.call_info_bar, this);
        this.callerNameText = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.caller_name);
        this.callStatusText = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.call_status);
        this.durationChronometer = (Chronometer) ViewUtils.requireViewByIdOrThrow(this, R.id.chronometer_call_duration);
        this.chronoStatusText = (TextView) ViewUtils.requireViewByIdOrThrow(this, R.id.chronometer_call_status);
        // In the layout editor no call exists, so sample strings fill the fields.
        if (isInEditMode()) {
            this.callerNameText.setText(R.string.call_progress_dialing);
            this.callStatusText.setText(R.string.call_progress_onHold);
        }
    }

    /**
     * Busy maps to a localized string; every other state shows its toString text.
     */
    private String getStateText(VoiceCallState state) {
        if (state == VoiceCallState.Busy) {
            return getContext().getString(R.string.call_progress_busy);
        }
        return state.toString();
    }

    /**
     * Used for states that are not timed. It stops counting, hides the timer while keeping its
     * space (INVISIBLE), and clears the status line.
     */
    private void resetChronometer() {
        this.durationChronometer.stop();
        this.durationChronometer.setVisibility(View.INVISIBLE);
        clearChronoStatus();
    }

    private void clearChronoStatus() {
        if (this.chronoStatusText != null) {
            this.chronoStatusText.setText("");
            this.chronoStatusText.setVisibility(View.GONE);
        }
    }

    private void startChronometer() {
        this.callStatusText.setVisibility(View.INVISIBLE);
        this.durationChronometer.setVisibility(View.VISIBLE);
        this.durationChronometer.start();
    }

    /**
     * Fills the park format string with the park number that the delegate reports.
     */
    private void showParkedStatus(TelephonyConversationDelegate delegate) {
        String currentNumber = delegate.getParkedNumber();
        String strParkedNumber = getContext().getString(R.string.call_progress_parked, currentNumber);
        this.chronoStatusText.setText(strParkedNumber);
        this.chronoStatusText.setVisibility(View.VISIBLE);
    }

    private void showChronoStatus(@StringRes final int statusStringId) {
        this.chronoStatusText.setText(getContext().getText(statusStringId));
        this.chronoStatusText.setVisibility(View.VISIBLE);
    }


    /**
     * Splits states into three groups. Dialing states reset the timer and show the dialing text.
     * The long list hides the state line. Every other state, such as Busy, resets the timer and
     * sets only the text, so the line keeps its current visibility. Connected falls into that last
     * branch; updateChrono then restarts the timer, and startChronometer hides this line, so the
     * call order in updateChronoBar2 matters.
     */
    private void updateCallStatus(final VoiceCallState currentState) {
        final String stateString = currentState.toString();

        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateCallStatus", stateString);

        if (stateString.equals(VoiceCallState.RingOut.toString())
            || stateString.equals(VoiceCallState.Dialing.toString())) {

            resetChronometer();
            this.callStatusText.setVisibility(View.VISIBLE);
            this.callStatusText.setText(R.string.call_progress_dialing);

        } else if (stateString.equals(VoiceCallState.OnHook.toString())
                   || stateString.equals(VoiceCallState.OffHook.toString())
                   || stateString.equals(VoiceCallState.RingIn.toString())
                   || stateString.equals(VoiceCallState.ReOrder.toString())
                   || stateString.equals(VoiceCallState.HoldRevert.toString())
                   || stateString.equals(VoiceCallState.Preservation.toString())
                   || stateString.equals(VoiceCallState.RemInUse.toString())
                   || stateString.equals(VoiceCallState.ParkRevert.toString())
                   || stateString.equals(VoiceCallState.ParkRetrieved.toString())
                   || stateString.equals(VoiceCallState.Parked.toString())
                   || stateString.equals(VoiceCallState.Unknown.toString())
            || stateString.equals(VoiceCallState.Proceed.toString())) {

            this.callStatusText.setVisibility(View.GONE);
        }
        else {
            resetChronometer();
            this.callStatusText.setText(getStateText(currentState));
        }
    }

    /**
     * Later assignments overwrite earlier ones. The unknown label appears only when both number
     * and name are empty. A number replaces it, and a name replaces the number. isConference or
     * isJoinCMRInProgress overrides all of them with the conference label.
     */
    private void updateCallerName(TelephonyConversationDelegate delegate) {
        String phoneNo = delegate.getRemoteNumber();
        String name = delegate.getRemoteName();

        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateCallerName",
                 "isConference: " + delegate.isConference() + ", isJoinCMRInProgress: " + delegate.isJoinCMRInProgress() +
                 ", name: " + name + ", number: " + phoneNo);

        if (TextUtils.isEmpty(phoneNo) && TextUtils.isEmpty(name)) {
            this.callerNameText.setText(getContext().getText(R.string.general_unknown_std));
        }

        if (!TextUtils.isEmpty(phoneNo)) {
            this.callerNameText.setText(phoneNo);
        }

        if (!TextUtils.isEmpty(name)) {
            this.callerNameText.setText(name);
        }

        if (delegate.isConference() || delegate.isJoinCMRInProgress()) {
            this.callerNameText.setText(getContext().getText(R.string.call_progress_conference_call));
        }
    }

    /**
     * The listed states count as timed and start the chronometer; all others reset it. The status
     * line is updated in both cases.
     */
    private void updateChrono(TelephonyConversationDelegate delegate, VoiceCallState currentState) {
        final String stateString = currentState.toString();

        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateChrono", stateString);

        if (stateString.equals(VoiceCallState.Connected.toString())
            || stateString.equals(VoiceCallState.RemHold.toString())
            || stateString.equals(VoiceCallState.Hold.toString())
            || stateString.equals(VoiceCallState.HoldRevert.toString())
            || stateString.equals(VoiceCallState.Parked.toString())
            || stateString.equals(VoiceCallState.ParkRevert.toString())
            || stateString.equals(VoiceCallState.ParkRetrieved.toString())
            || stateString.equals(VoiceCallState.Preservation.toString())) {
            startChronometer();
            // Back-dates the base by the call's duration so the timer shows total call time rather
            // than time since this update. Example: 90,000,000 µs converts to 90,000 ms, so the
            // base is 90 seconds before now and the timer reads 01:30.
            long elapsedMillis = SystemClock.elapsedRealtime() - TimeUnit.MICROSECONDS.toMillis(delegate.getCallDurationMicros());
            this.durationChronometer.setBase(elapsedMillis);
        } else {
            resetChronometer();
        }

        updateChronoStatus(delegate, currentState);
    }

    /**
     * The first match wins. Park states show the park number, hold states show on-hold, and then
     * the delegate flags are tested: preservation on either side, then parked. Otherwise the line
     * is cleared. The flag checks run for any state, so they can re-show a status line that
     * resetChronometer just cleared.
     */
    private void updateChronoStatus(TelephonyConversationDelegate delegate, VoiceCallState state) {
        final String stateString = state.toString();

        if (stateString.equals(VoiceCallState.Parked.toString())
            || stateString.equals(VoiceCallState.ParkRevert.toString())
            || stateString.equals(VoiceCallState.ParkRetrieved.toString())) {
            showParkedStatus(delegate);
        } else if (stateString.equals(VoiceCallState.Hold.toString())
            || stateString.equals(VoiceCallState.HoldRevert.toString())
            || stateString.equals(VoiceCallState.RemHold.toString())) {
            showChronoStatus(R.string.call_progress_onHold);
        } else if (delegate.isInPreservation() || delegate.isPeerInPreservation()) {
            showChronoStatus(R.string.call_progress_call_preservation_dashed);
        } else if (delegate.isParked()) {
            showChronoStatus(R.string.call_progress_callparked);
        } else {
            clearChronoStatus();
        }
    }

    /**
     * Cancels any running slide so it cannot finish after this one starts. It makes the bar
     * visible first so it draws while sliding down from one bar-height above, and hands the end of
     * the animation to ViewUtils' show listener.
     */
    @Override
    public void show() {
        if (!showing) {
            showing = true;
            if (getAnimation() != null) {
                getAnimation().cancel();
            }
            setVisibility(View.VISIBLE);
            Animation anim = new TranslateAnimation(0f, 0f, -getHeight(), 0f);
            anim.setDuration(80);
            anim.setAnimationListener(ViewUtils.createShowOnEndListener(this));
            startAnimation(anim);
        }
    }

    /**
     * The flag flips at once, so isShowing reports false while the upward slide is still running;
     * ViewUtils' hide listener handles the end of the animation.
     */
    @Override
    public void hide() {
        if (showing) {
            showing = false;
            if (getAnimation() != null) {
                getAnimation().cancel();
            }
            Animation anim = new TranslateAnimation(0f, 0f, 0f, -getHeight());
            anim.setDuration(80);
            anim.setAnimationListener(ViewUtils.createHideOnEndListener(RemoteInfoToolbar.this));
            startAnimation(anim);
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * Call after each call-state change. The three steps run in this order because
     * updateCallStatus may reset the timer, and updateChrono then restarts it for timed states.
     */
    public void updateChronoBar2(TelephonyConversationDelegate delegate) {

        Logger.debug(Logger.LoggerModule.TELEPHONY,
                 this,
                 "updateChronoBar",
                 "updateChronoBar()");

        VoiceCallState currentState = delegate.getCallState();

        updateCallerName(delegate);
        updateCallStatus(currentState);
        updateChrono(delegate, currentState);
    }

}
