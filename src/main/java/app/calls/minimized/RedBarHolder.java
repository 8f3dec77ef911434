/*
 * Binds one minimized call bar's views to a conversation delegate and redraws them from the call's
 * state. bind must run first: it looks up the child views, wires the click handlers and does the
 * first updateInfo, and later updates reuse those views. Clicks are logged, then routed to
 * overridable onMuteTapped, onResumeTapped and onBarTapped hooks. The base requestMicPermission
 * throws, so a subclass must supply the permission request. The mute toggle reads as checked when
 * the call is muted or the microphone permission is missing.
 */
package app.calls.minimized;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.im.intune.R;
import com.cisco.jabber.common.widget.ToggleImageButton;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.PermissionUtils;

import app.compat.ActivityFinder;
import app.compat.ViewUtils;
import app.startup.BaseFragment;

import java.util.concurrent.TimeUnit;

/**
 * Holds the views of one minimized call bar.
 */
public class RedBarHolder {
    /**
     * Replaced on every updateInfo; null while the bar is hidden.
     */
    protected TelephonyConversationDelegate delegate;
    private TextView nameText;
    private Chronometer durationTimer;
    private ImageView onHoldIcon;
    private Button resumeButton;
    private ToggleImageButton muteButton;
    private View rootView;
    private Activity activity;
    private TextView parkedText;

    private boolean hasMicPermission() {
        return PermissionUtils.hasPermissions(activity, PermissionUtils.audioPermissions);
    }

    private void hideMuteAndResume() {
        muteButton.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);
    }

    private void hideTimer() {
        durationTimer.stop();
        durationTimer.setVisibility(View.GONE);
    }

    private void onMuteClick(View v) {
        Logger.logAction(Logger.LoggerModule.TELEPHONY, "RedBarHolder", "MuteButton", "[Jabber].[UI_ACTION].[CLICK]");
        onMuteTapped();
    }
    private void onResumeClick(View v) {
        Logger.logAction(Logger.LoggerModule.TELEPHONY, "RedBarHolder", "ResumeButton", "[Jabber].[UI_ACTION].[CLICK]");
        onResumeTapped();
    }
    private void onBarClick(View v) {
        Logger.logAction(Logger.LoggerModule.TELEPHONY, "RedBarHolder", "Bar", "[Jabber].[UI_ACTION].[CLICK]");
        onBarTapped();
    }

    private void requestPermissionIfNeeded() {
        requestMicPermission();
    }

    private void updateDuration() {
        // The call's duration comes in microseconds. Setting the base that far behind
        // elapsedRealtime makes the Chronometer show elapsed time: 90,000,000 µs is 90,000 ms, so
        // base is now minus 90,000 and it shows 01:30.
        long durationMsec = TimeUnit.MICROSECONDS.toMillis(delegate.getDurationMicros());
        long base = SystemClock.elapsedRealtime() - durationMsec;
        durationTimer.setBase(base);
    }

    private void updateMuteState() {
        // Also shows muted when the permission is missing, since the microphone cannot be used
        // then.
        muteButton.setChecked(delegate.isMuted() || !hasMicPermission());
    }

    private void showParkedText(TelephonyConversationDelegate delegate, boolean showParkText) {
        if (showParkText) {
            String pickUpPark = delegate.getParkedDirectoryNumber();
            // Fills the call's parked number into the parked-call format string; the hold icon is
            // shown alongside it.
            String revertingPark = onHoldIcon.getContext().getString(R.string.call_minimized_on_parked, pickUpPark);
            onHoldIcon.setVisibility(View.VISIBLE);
            parkedText.setText(revertingPark);
            parkedText.setVisibility(View.VISIBLE);
        } else {
            onHoldIcon.setVisibility(View.GONE);
            parkedText.setVisibility(View.GONE);
        }
    }

    private void startTimer() {
        durationTimer.setVisibility(View.VISIBLE);
        durationTimer.start();
    }

    private void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.GONE);
    }

    private void setOnHoldVisible(boolean visible, int id) {
        if (visible) {
            onHoldIcon.setVisibility(View.VISIBLE);
        } else {
            onHoldIcon.setVisibility(View.GONE);
        }
    }

    private void showResumeButton() {
        resumeButton.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.GONE);
    }

    public void setMuted(boolean on) {
        muteButton.setChecked(on);
    }


    /**
     * isMuted is the state asked for, taken from the toggle's checked state. Muting an unmuted
     * call flips the toggle, disables it and calls mute(). Unmuting without permission flips the
     * toggle back and asks for permission instead. Unmuting a muted call with permission flips,
     * disables and calls unmute(). A call already in the asked state is left alone. The toggle is
     * re-enabled by the next updateInfo through canMute().
     */
    protected void toggleMute(TelephonyConversationDelegate call, boolean isMuted) {
        if (call != null) {
            if (isMuted) {
                if (!call.isMuted()) {
                    muteButton.toggle();
                    muteButton.setEnabled(false);
                    call.mute();
                }
            } else {
                if (!hasMicPermission()) {
                    muteButton.toggle();
                    requestPermissionIfNeeded();
                } else {
                    if (call.isMuted()) {
                        muteButton.toggle();
                        muteButton.setEnabled(false);
                        call.unmute();
                    }
                }
            }
        }
    }

    /**
     * Package-private so the subclass can resume its own delegate; null is ignored.
     */
    void resumeDelegate(TelephonyConversationDelegate delegate) {
        if (delegate != null) {
            delegate.resume();
        }
    }

    protected void onBarTapped() {
        // ignore
    }

    protected void onMuteTapped() {
        toggleMute(delegate, muteButton.isChecked());
    }

    protected void requestMicPermission() {
        // Subclasses must override
        throw new NullPointerException();
    }

    protected void onResumeTapped() {
    }

    /**
     * Each child is found with requireViewByIdOrThrow, so a layout missing one fails here rather
     * than at update time. The activity is found from the view for later permission checks.
     */
    public void bind(View rootView, TelephonyConversationDelegate delegate, BaseFragment frag) {
        this.rootView = rootView;
        nameText = ViewUtils.requireViewByIdOrThrow(rootView, R.id.caller_name);
        durationTimer = ViewUtils.requireViewByIdOrThrow(this.rootView, R.id.caller_duration);
        onHoldIcon = ViewUtils.requireViewByIdOrThrow(this.rootView, R.id.caller_on_hold);
        muteButton = ViewUtils.requireViewByIdOrThrow(this.rootView, R.id.caller_action_mute);
        resumeButton = ViewUtils.requireViewByIdOrThrow(this.rootView, R.id.caller_action_resume);
        parkedText = ViewUtils.requireViewByIdOrThrow(this.rootView,R.id.park_revert);

        muteButton.setOnClickListener(this::onMuteClick);
        activity = ActivityFinder.findActivity(rootView);
        resumeButton.setOnClickListener(this::onResumeClick);
        this.rootView.setOnClickListener(this::onBarClick);

        updateInfo(delegate);
    }

    public void updateInfo(TelephonyConversationDelegate delegate) {
        this.delegate = delegate;
        // A null delegate hides the bar and returns early, leaving every other view as last drawn.
        if (delegate == null) {
            rootView.setVisibility(View.GONE);
            return;
        } else if (!(this.delegate.isHidden()) || (this.delegate.getVoiceCallState() == VoiceCallState.ParkRevert)) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }

        Logger.info(Logger.LoggerModule.TELEPHONY, this, "updateInfo", "conference %b, callerName %s", this.delegate.isConference(), this.delegate.getCallerName());

        TextView callWithView = ViewUtils.requireViewByIdOrThrow(rootView, R.id.caller_with);

        // Conferences and multiparty calls show a fixed conference label in place of the caller
        // name; the label above it is the same in both branches.
        if (!(this.delegate.isConference() || this.delegate.isMultiParty())) {
            callWithView.setText(nameText.getContext().getText(R.string.call_minimized_call_with));
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(this.delegate.getCallerName());
        } else {
            callWithView.setText(nameText.getContext().getText(R.string.call_minimized_call_with));
            nameText.setVisibility(View.VISIBLE);
            nameText.setText(nameText.getContext().getText(R.string.call_minimized_call_with_conference));
        }

        VoiceCallState state = this.delegate.getVoiceCallState();

        // The timer runs for connected, held and parked states and is stopped and hidden for all
        // others.
        if (state.equals(VoiceCallState.Connected) || state.equals(VoiceCallState.Hold) || state.equals(VoiceCallState.Parked)
            || state.equals(VoiceCallState.ParkRevert) || state.equals(VoiceCallState.ParkRetrieved)) {
            updateDuration();
            startTimer();
        } else {
            hideTimer();
        }

        // Reported on every update while the call is OnHook, not only on the first.
        if (state.equals(VoiceCallState.OnHook)) {
            // Call hangup
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().reportInCall( false);
        }

        // Resets the hold icon, parked text, labels and mute enablement before the state branches,
        // so a previous state's layout does not linger.
        setOnHoldVisible(false, 0);
        showParkedText(delegate, false);
        callWithView.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.VISIBLE);
        muteButton.setEnabled(this.delegate.canMute());


        // Parked states replace the caller line with the parked number and offer resume.
        if (state.equals(VoiceCallState.Parked) || state.equals(VoiceCallState.ParkRevert)
            || state.equals(VoiceCallState.ParkRetrieved)) {
            showResumeButton();
            showParkedText(delegate, true);
            callWithView.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
        } else if (state.equals(VoiceCallState.Hold) || state.equals(VoiceCallState.HoldRevert)
            || state.equals(VoiceCallState.RemHold)) {
            showResumeButton();
            setOnHoldVisible(true, R.string.call_minimized_on_hold);
        } else if (this.delegate.isCallParked()) {
            hideMuteAndResume();
            setOnHoldVisible(true, R.string.call_progress_callparked);
        } else {
            // Only Connected shows the mute toggle; in any other state the mute and resume buttons
            // keep the visibility from the last update.
            if (state.equals(VoiceCallState.Connected)) {
                updateMuteState();
                showMuteButton();
            }
        }

    }
}
