/*
 * Shows an alert that counts down ten seconds. When the time runs out, or when its button is
 * pressed, it dismisses itself and calls the listener's onTimeExpired once. The listener is either
 * set through setListener before showing or taken from the host activity on attach. onCreate picks
 * the duration, fresh or from saved state, and builds the timer; onCreateDialog builds the dialog,
 * and showing it starts the timer, while dismissal and destruction cancel it. The milliseconds
 * left are saved so a recreated dialog counts down from where it stopped.
 */
package com.cisco.jabber.system.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;

public class RootDeviceDialog extends DialogFragment {
  private CountDownTimer timer;
  private RootDeviceListener listener;
  private AlertDialog dialog;

  private long totalTime;
  /**
   * Milliseconds left as of the last tick; this stays zero until the first tick.
   */
  private long timeLeft;
  /**
   * Guards finishDialog so that the timer end and a button press together notify only once; it is
   * cleared again in onDestroy.
   */
  private boolean finished = false;

  /**
   * Dismisses the dialog and notifies the listener, only once.
   */
  private void finishDialog() {
    // With no listener nothing happens here, so the dialog is neither dismissed nor marked
    // finished.
    if (!finished && listener != null) {
      Logger.info(Logger.LoggerModule.JABBER, RootDeviceDialog.class, "finish()", null);
      finished = true;
      dismissAllowingStateLoss();
      listener.onTimeExpired();
    }
  }


  private void createTimer() {
    timer = new CountDownTimer(totalTime, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Update time left on dialog.
        timeLeft = millisUntilFinished;
        updateMessage();
      }

      @Override
      public void onFinish() {
        Logger.info(Logger.LoggerModule.JABBER, RootDeviceDialog.class, "onFinish()",
            "Timer finished.");
        finishDialog();

      }
    };
  }

  private void updateMessage() {
    if (dialog != null) {
      dialog.setMessage(
          getString(R.string.dialog_root_device_disallow_msg, timeLeft / 1000 + ""));
    }
  }

  public RootDeviceDialog setListener(RootDeviceListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A listener passed to setListener takes precedence; the activity is used only when none was
    // set.
    if (listener == null && getActivity() instanceof RootDeviceListener) {
      listener = (RootDeviceListener) getActivity();
    }
  }

  /**
   * One-off initializations.
   *
   * @param onSaveInstanceSate Previous state (if it exists)
   */
  @Override
  public void onCreate(Bundle onSaveInstanceSate) {
    super.onCreate(onSaveInstanceSate);
    if (onSaveInstanceSate != null) {
      totalTime = onSaveInstanceSate.getLong("Time_Left");
    } else {
      // The default duration is 10000 ms, shown as 10 seconds.
      totalTime = 10000;
    }
    createTimer();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    dialog =
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.dialog_root_device_disallow_title))
            .setMessage(getString(R.string.dialog_root_device_disallow_msg, totalTime / 1000 + ""))
            .setPositiveButton(R.string.dialog_root_device_disallow_quitnow,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Logger.info(Logger.LoggerModule.JABBER, RootDeviceDialog.class, "onClick(): ",
                        "Quit Now.");
                    finishDialog();
                  }
                })
            .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        timer.start();
      }
    });
    return dialog;
  }

  @Override
  public void onDestroy() {
    if (timer != null) {
      timer.cancel();
    }
    finished = false;
    super.onDestroy();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    if (timer != null) {
      timer.cancel();
    }
    super.onDismiss(dialog);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the milliseconds left, which onCreate restores as the new total duration.
    outState.putLong("Time_Left", timeLeft);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      totalTime = savedInstanceState.getLong("Time_Left");
    }
  }

  public interface RootDeviceListener {
    void onTimeExpired();
  }
}
