/*
 * A fragment base class that hands navigation requests to its hosting activity and delivers
 * intents to subclasses. Navigation goes through the activity only when that activity implements
 * NavigationListener; otherwise it is dropped. deliverIntent gives a subclass an intent at once if
 * the fragment is resumed. Otherwise it keeps the latest one until onResume, then replays it on a
 * later pass of the view's message queue. The empty hook methods do nothing until subclasses
 * override them.
 */
package com.cisco.jabber.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends app.startup.BaseFragment {
  /**
   * Set in onAttach only when the activity implements NavigationListener; while it stays null,
   * navigate does nothing.
   */
  NavigationListener listener;
  /**
   * Holds at most one undelivered intent; a newer intent arriving while not resumed replaces the
   * older one.
   */
  private Intent pendingIntent;

  public void navigate(@Nullable Bundle argument, Class<? extends Fragment> next,
                       Class<? extends Activity> activityType) {
    if (listener != null) {
      listener.onNavigate(argument, next, activityType);
    }
  }

  public final void deliverIntent(Intent intent) {
    if (isResumed()) {
      // Hands over a copy, so later changes the caller makes to its intent do not reach the
      // handler.
      Intent copy = new Intent(intent);
      handleIntent(copy);
    } else {
      pendingIntent = new Intent(intent);
    }
  }

  protected void handleIntent(Intent intent) {
    // Do nothing by default
  }

  public void onPrepare() {

  }

  public void onChildAttached(Fragment child) {

  }

  public void onReady() {

  }

  public void onRelease() {

  }

  /** An action mode of a child started; onRelease undoes what this does. */
  public void onLock() {

  }

  @RestrictTo(RestrictTo.Scope.SUBCLASSES)
  protected void openDefaultScreen() {
    // Passes null for the argument, the fragment class and the activity type; what that opens is
    // left to the listener.
    navigate(null, null, null);
  }

  @Override
  public void onAttach(@NonNull Activity activity) {
    super.onAttach(activity);

    if (activity instanceof NavigationListener) {
      listener = (NavigationListener) activity;
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // With no view yet, the intent stays pending for a later resume.
    if (pendingIntent != null && getView() != null) {
      // Posting runs the handler after the current resume pass; run checks isResumed again because
      // the fragment may have paused before the message ran.
      getView().post(new Runnable() {
        @Override
        public void run() {
          if (isResumed() && pendingIntent != null) {
            handleIntent(pendingIntent);
          }

          // Cleared whether or not it was handled, so one stored intent is replayed at most once.
          pendingIntent = null;
        }
      });
    }
  }

  public void onRefresh2() {

  }

  public interface NavigationListener {
    void onNavigate(Bundle args, Class<? extends Fragment> next,
                    Class<? extends Activity> activityType);
  }
}
