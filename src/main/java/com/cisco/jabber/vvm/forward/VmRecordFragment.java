/*
 * Records a voicemail through the shared VoicemailRecorder singleton in a dialog docked at the
 * bottom of the screen. The record button only toggles the recorder, and the dialog changes in
 * response to EventBus state events. State 0 starts the chronometer and a ring that pulses with
 * the latest amplitude, state 1 freezes the UI and dismisses after half a second, and state -1
 * dismisses at once. The chronometer enforces a 30-minute limit. Stopping the fragment stops the
 * recorder, and a dialog recreated from saved state dismisses itself without registering for
 * events.
 */
package com.cisco.jabber.vvm.forward;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.ResourceUtils;
import com.microsoft.intune.mam.client.view.MAMWindowManagement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.compat.AccessibilityUtils;
import app.compat.DensityUtils;
import app.compat.ViewUtils;

/**
 * Voicemail recording page: The user needs to click the record button to start recording, and the
 * animation produces a pulse effect. Click the stop button to stop recording.
 */
public class VmRecordFragment extends DialogFragment implements View.OnClickListener {
    private Handler handler;
    /**
     * The upper and lower scale of the outer ring's pulse. Each amplitude event replaces them, and
     * every animation repeat reads them.
     */
    private float maxScale = 0.8f;
    private float minScale = 0.6f;
    private ObjectAnimator pulseAnimator;
    private PropertyValuesHolder scaleXHolder;
    private PropertyValuesHolder scaleYHolder;
    TextView titleText;
    Chronometer timer;
    ImageView outerCircle;
    ImageButton recordButton;
    Button cancelButton;
    TextView maxSecondsText;
    View bottomLine;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoicemailRecorder.AmplitudeEvent event) {
        //For the convenience of calculation, the loudest is 1; that is, 0.7f + 1000*0.0003f == 1.0f;
        maxScale = Math.min(event.amplitude, 1000) * 0.0003f + 0.7f;
        minScale = 0.7f;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoicemailRecorder.RecordingStateEvent event) {
        // Events can arrive after the fragment has been removed; skipping them avoids touching
        // views that no longer exist.
        if (!isAdded()) {
            return;
        }
        Logger.info(Logger.LoggerModule.VVM, this, "onEvent", "RecordingEvent = %s", event.state);
        switch (event.state) {
            case 0:
                // Rebasing to now makes the elapsed time and the 30-minute check count from the
                // start of recording.
                timer.setBase(SystemClock.elapsedRealtime());
                startRecording();
                break;
            case 1:
                stopRecording();
                scheduleDismiss();
                break;
            case -1:
                dismiss();
                break;
            default:
                break;
        }
    }

    private void scheduleDismiss() {
        if (handler == null) {
            // Created lazily; both callers run on the main thread, the event handler through its
            // thread mode and the chronometer tick as a view callback.
            handler = new Handler();
        }
        // The 500 ms delay leaves the stopped state on screen briefly. The state-loss variant
        // allows the dismiss to run after instance state is saved, and onDetach clears any pending
        // call.
        handler.postDelayed(this::dismissAllowingStateLoss, 500);
    }

    private void bindViews(View view) {
        titleText =
                (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_record_title);
        timer =
                (Chronometer) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_record_timer);
        outerCircle =
                (ImageView) ViewUtils.requireViewByIdOrThrow(view, R.id.record_btn_outer);
        recordButton =
                (ImageButton) ViewUtils.requireViewByIdOrThrow(view, R.id.record_btn);
        cancelButton =
                (Button) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_record_cancel);
        bottomLine =
                ViewUtils.requireViewByIdOrThrow(view, R.id.record_bottom_line);
        maxSecondsText =
                (TextView) ViewUtils.requireViewByIdOrThrow(view, R.id.vm_record_max_seconds);

        cancelButton.setOnClickListener(this);

        Activity activity = requireActivity();
        // Keeps the screen on while the dialog exists; onDestroyView clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The button's checked tag records whether a previous click started recording, and a missing
     * tag means the first click starts. The UI changes only when the recorder's state event
     * arrives, not here.
     */
    private static void toggleRecording(View v) {
        boolean start = true;
        if (v.getTag(androidx.appcompat.R.id.checked) != null) {
            start = !((Boolean) v.getTag(androidx.appcompat.R.id.checked)).booleanValue();
        }
        if (start) {
            VoicemailRecorder.getInstance().startRecording();
            v.setTag(androidx.appcompat.R.id.checked, true);
        } else {
            VoicemailRecorder.getInstance().stopRecording();
            v.setTag(androidx.appcompat.R.id.checked, false);
        }
    }

    private void showStopHint() {
        AccessibilityUtils.announce(recordButton, getString(R.string.click_to_stop));
    }

    private void configureWindow() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();

            // Sizes the dialog to its content, docks it 8 dp above the bottom edge, and replaces
            // the default dialog background with a transparent ColorDrawable.
            wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            wlp.gravity = Gravity.BOTTOM;
            wlp.y = DensityUtils.dpToPx(window.getContext(), 8);
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable());
        }
    }

    private void startRecording() {
        timer.start();
        // The 200 ms passed here is the duration of one half-cycle of the pulse.
        pulseAnimator = startPulse(new LinearInterpolator(), 200);
        titleText.setText(R.string.click_to_stop);
        recordButton.setContentDescription(getString(R.string.click_to_stop));
        recordButton.setBackgroundResource(R.drawable.vvm_ic_stop_big);
        // Posted to the button's queue so the announcement runs after the current event handling
        // has finished.
        recordButton.post(this::showStopHint);
    }

    private void stopRecording() {
        titleText.setText(R.string.voicemail_is_stopped);
        cancelButton.setVisibility(View.INVISIBLE);
        bottomLine.setVisibility(View.INVISIBLE);
        recordButton.setBackgroundResource(R.drawable.vvm_ic_record_big);
        timer.stop();
        // Disabled so a stopped recording cannot be restarted from this dialog.
        recordButton.setEnabled(false);
        // Null if state 1 arrives before any state 0 has started the pulse.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        maxSecondsText.setVisibility(View.GONE);
    }

    private ObjectAnimator startPulse(Interpolator timeInterpolator, long delay) {
        scaleXHolder =
                PropertyValuesHolder.ofFloat(View.SCALE_X, maxScale, minScale);
        scaleYHolder =
                PropertyValuesHolder.ofFloat(View.SCALE_Y, maxScale, minScale);
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofPropertyValuesHolder(outerCircle, scaleXHolder, scaleYHolder);
        objectAnimator.setDuration(delay);
        objectAnimator.setInterpolator(timeInterpolator);
        // Repeats without end in reverse mode, shrinking from max to min and growing back, until
        // stopRecording cancels it.
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animator) {
                outerCircle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animator) {

            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {
                // Cancel is the only way this class stops the infinite animation, so the ring is
                // hidden here.
                outerCircle.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animator) {
                // Each repeat refills the holders with the latest amplitude-driven scales, so the
                // pulse size follows the voice. The pulseAnimator field is assigned before the
                // first repeat, because a repeat comes only after a 200 ms cycle.
                scaleXHolder.setFloatValues(maxScale, minScale);
                scaleYHolder.setFloatValues(maxScale, minScale);
                pulseAnimator.setValues(scaleXHolder, scaleYHolder);
            }
        });
        objectAnimator.start();
        return objectAnimator;
    }

    public void cancelRecording() {
        // Dismisses the dialog, stops the recorder and asks the recorder to delete its temporary
        // files.
        dismissAllowingStateLoss();
        VoicemailRecorder.getInstance().stopRecording();
        //Delete temporary files
        VoicemailRecorder.getInstance().deleteTempFiles();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vm_record_cancel) {
            cancelRecording();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // DialogFragment creates the dialog before onCreateView, so getDialog() returns the window
        // to size here.
        configureWindow();
        View view = inflater.inflate(R.layout.fragment_vm_record, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = requireActivity();
        MAMWindowManagement.clearFlags(activity.getWindow(), WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Undoes the registration made in onViewCreated.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (handler != null) {
            // A null token removes every pending callback, so the delayed dismiss cannot run on a
            // detached fragment.
            handler.removeCallbacksAndMessages(null);
        }
        Logger.info(Logger.LoggerModule.VVM, this, "Recording", "onDetach");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is written into every saved state, so a recreated dialog dismisses itself in
        // onViewCreated instead of resuming.
        outState.putBoolean("KEY_DISMISS", true);
        Logger.info(Logger.LoggerModule.VVM, this, "VmRecordFragment", "onSaveInstanceState");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the recording and closes the dialog. State loss is allowed
        // because onStop can follow onSaveInstanceState.
        VoicemailRecorder.getInstance().stopRecording();
        dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("KEY_DISMISS")) {
            dismissAllowingStateLoss();
            return;
        }
        EventBus.getDefault().register(this);
        // The button keeps its checked tag across clicks, and turning off state saving stops the
        // framework from restoring the view's state.
        recordButton.setOnClickListener(VmRecordFragment::toggleRecording);
        recordButton.setSaveEnabled(false);
        // Back presses and outside touches cannot close the dialog; only cancel, stop, the time
        // limit or onStop close it.
        setCancelable(false);
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                // One minute before the end of recording, the text turns red and the limit hint shows
                long showWarning = 1740000L;
                if (elapsedMillis > showWarning) {
                    chronometer.setTextColor(ResourceUtils.getColor(R.color.callhistory_red));
                    maxSecondsText.setVisibility(View.VISIBLE);
                    if (elapsedMillis >= 1800000L) {
                        Logger.info(Logger.LoggerModule.VVM, this, "Recording", "Warning to disappear");
                        // This path stops only the UI and the chronometer; the recorder itself is
                        // stopped in onStop when the dismissed fragment is torn down.
                        stopRecording();
                        scheduleDismiss();
                    }

                }
            }
        });
        Logger.info(Logger.LoggerModule.VVM, this, "Recording", "onViewCreated");
    }
}
