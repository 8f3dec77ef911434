/*
 * Shows an alert that asks the user to set a device PIN and counts down seconds, rewriting its
 * message on each tick. onCreate fixes the starting seconds, fresh or restored, and onCreateDialog
 * builds the timer and the dialog from them. The timer starts only once the dialog is shown.
 * Either the timer running out or the button dismisses the dialog and calls the attached
 * activity's onPinExpired. Dismissal or destruction cancels the timer, and the seconds left are
 * saved so a recreated dialog resumes.
 */
package com.cisco.jabber.system.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;

import app.compat.BatteryIntents;

public class DevicePinDialog extends DialogFragment {

  private CountDownTimer timer;
  private AlertDialog dialog;
  private DevicePinListener listener = null;
  /**
   * Seconds remaining: read by the message, updated on each tick and saved across recreation.
   */
  private int timeLeft;

  private CountDownTimer createTimer() {
    // The duration comes from timeLeft at creation; for example, 15 seconds gives 15000 ms with a
    // 1000 ms tick interval.
    return new CountDownTimer(timeLeft * 1000, 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
        // Converts the remaining milliseconds to whole seconds; for example, 14000 gives 14.
        timeLeft = (int) millisUntilFinished / 1000;
        Logger.info(Logger.LoggerModule.JABBER, DevicePinDialog.class, "onTick",
            "Left Time is %d seconds", timeLeft);
        updateMessage();
      }

      @Override
      public void onFinish() {
        Logger.info(Logger.LoggerModule.JABBER, DevicePinDialog.class, "onFinish",
            "Setting pin timer finishes.", "");
        dismissAllowingStateLoss();
        if (listener != null) {
          listener.onPinExpired();
        }
      }
    };
  }

  /**
   * Create dialog box.
   */
  private AlertDialog createDialog(int timeLeftLocal) {
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.cisco_jabber))
        .setMessage(getString(R.string.device_pin_description, timeLeftLocal + ""))
        .setPositiveButton(R.string.set_device_pin, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            Logger.info(Logger.LoggerModule.JABBER, DevicePinDialog.class, "DevicePIN ",
                "Device pin is not set.Quit Now.");
            // Calls BatteryIntents.launch with the activity before dismissing, then reports expiry
            // the same way the timer's finish does.
            BatteryIntents.launch(getActivity());
            dismissAllowingStateLoss();
            if (listener != null) {
              listener.onPinExpired();
            }
          }
        })
        .create();
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // The text is refreshed and the countdown begins only when the dialog is visible, so the
        // timer matches what the user sees.
        updateMessage();
        timer.start();
      }
    });
    return alertDialog;

  }

  private void updateMessage() {
    // Skips the update once the fragment is detached, since getString needs an attached context.
    if (isAdded()) {
      dialog.setMessage(getString(R.string.device_pin_description, timeLeft + ""));
    }
  }

  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    // Only an activity that implements the listener interface is notified; otherwise expiry is
    // silent.
    if (context instanceof DevicePinListener) {
      listener = (DevicePinListener) context;
    }
  }

  @Override
  public void onCreate(Bundle onSaveInstanceState) {
    super.onCreate(onSaveInstanceState);
    if (onSaveInstanceState == null) {
      // A fresh dialog starts at 15 seconds; a recreated one continues from the saved count.
      timeLeft = 15;
    } else {
      timeLeft = onSaveInstanceState.getInt("mTimeLeft");
    }
    Logger.info(Logger.LoggerModule.JABBER, DevicePinDialog.class, "onCreate",
        "Setting pin dialog is shown");
  }

  @Override
  public Dialog onCreateDialog(Bundle onSaveInstanceSate) {
    timer = createTimer();
    dialog = createDialog(timeLeft);
    Logger.info(Logger.LoggerModule.JABBER, DevicePinDialog.class, "onCreateDialog",
        "OnCeateDialog");

    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (timer != null) {
      timer.cancel();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (timer != null) {
      timer.cancel();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("mTimeLeft", timeLeft);
  }

  public interface DevicePinListener {
    void onPinExpired();
  }
}
