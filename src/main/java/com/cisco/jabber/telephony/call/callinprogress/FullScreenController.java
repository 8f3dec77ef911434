/*
 * Hides and shows the call screen's overlay views (main call, caller info, status, controls, hold
 * view and optionally a toolbar) as a group, driven by IntValue events passed to handleEvent.
 * setViews stores the views and starts a five-second timer on a Handler. When the timer fires
 * while the main view is showing, it posts IntValue 2, which handleEvent turns into
 * toggleFullScreen. Hold mode, set by enterHoldMode and cleared by exitHoldMode, blocks toggling.
 * When JabberUtils.checkAppStatus returns true, the timer is neither scheduled nor cancelled, and
 * toggling can only show the views.
 */
package com.cisco.jabber.telephony.call.callinprogress;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import app.state.model.IntValue;
import org.greenrobot.eventbus.EventBus;
import app.ui.showable.Showable;

import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;

class FullScreenController
{
    /**
     * Created with the no-argument constructor, so it runs the auto-hide callbacks on the looper
     * of the thread that builds this controller.
     */
    private Handler handler = new Handler();
    private Showable mainCallView = null;
    private Showable statusView = null;
    private Showable callerInfoView = null;
    private Showable controlsView = null;
    private Showable holdCallView = null;
    /**
     * While true, toggleFullScreen returns without changing any view.
     */
    private boolean holdMode = false;
    /**
     * Controls whether toggling also hides and shows toolbarView; the other views are toggled
     * either way.
     */
    private boolean fullScreenEnabled = false;
    private View toolbarView = null;
    private Context context = null;

    /**
     * Posts IntValue 2 only while the main view is showing, so a fired timer never re-shows views
     * the user has already hidden.
     */
    private void requestHideControls()
    {
        if (mainCallView != null)
        {
            if (mainCallView.isShowing())
            {
                EventBus.getDefault().post(new IntValue(2));
            }
        }
    }

    /**
     * The mirror of requestHideControls: it posts the same toggle value only while the main view
     * is hidden, and does nothing when checkAppStatus is true.
     */
    private void requestShowControls()
    {
        if (JabberUtils.checkAppStatus(context))
        {
            return;
        }
        if (mainCallView != null)
        {
            if (!mainCallView.isShowing())
            {
                EventBus.getDefault().post(new IntValue(2));
            }
        }
    }

    private void autoHide()
    {
        requestHideControls();
    }

    /**
     * Each call queues one more runnable; handleEvent(1) cancels first, so only one timer is
     * pending after a restart.
     */
    private void scheduleAutoHide()
    {
        if (JabberUtils.checkAppStatus(context))
        {
            return;
        }
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                autoHide();
            }
        }, 5000);
    }

    /**
     * Removing with a null token clears every pending callback and message on this handler, not
     * just the auto-hide runnable.
     */
    private void cancelAutoHide()
    {
        if (JabberUtils.checkAppStatus(context))
        {
            return;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Flips all overlay views between shown and hidden as one group. All of them except
     * mainCallView are dereferenced without a null check, so setViews must have been called with
     * non-null views before any toggle.
     */
    private void toggleFullScreen()
    {
        // Example: with checkAppStatus true and the main view showing, the call returns, so a hide
        // is refused; with the main view hidden it continues and shows everything.
        if (JabberUtils.checkAppStatus(context))
        {
            if (mainCallView == null || mainCallView.isShowing())
            {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "Toggle full screen disabled because of accessibility enabled", null);
                return;
            }
        }

        if (holdMode)
        {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "Toggle full screen disable", null);
            return;
        }
        // Skip the toggle while the main view carries an animation that has started and ended
        Animation a = mainCallView != null ? ((View) mainCallView).getAnimation() : null;
        if (a != null && a.hasStarted() && a.hasEnded())
        {
            return;
        }
        else if (mainCallView != null)
        {
            // The main view's current state decides the direction for the whole group, so the
            // other views follow it even if they had drifted out of step.
            if (mainCallView.isShowing())
            {
                holdCallView.hide();
                mainCallView.hide();
                callerInfoView.hide();
                statusView.hide();
                controlsView.hide();
                if (fullScreenEnabled)
                {
                    toolbarView.setVisibility(View.GONE);
                }
            }
            else
            {
                holdCallView.show();
                mainCallView.show();
                callerInfoView.show();
                statusView.show();
                controlsView.show();
                if (fullScreenEnabled)
                {
                    toolbarView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stops the auto-hide timer, but like cancelAutoHide it does nothing while checkAppStatus is
     * true.
     */
    public void dispose()
    {
        cancelAutoHide();
    }

    /**
     * Hides the main view and shows the hold view once; repeated calls are ignored while holdMode
     * is already set.
     */
    void enterHoldMode()
    {
        if (!holdMode)
        {
            if (mainCallView != null)
            {
                mainCallView.hide();
            }
            if (holdCallView != null)
            {
                holdCallView.show();
            }

            holdMode = true;
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "enterHoldMode", null);
        }
    }

    /**
     * Restores the main, caller info and status views when leaving hold; the controls and hold
     * views are left as they are.
     */
    void exitHoldMode()
    {
        if (holdMode)
        {
            if (mainCallView != null)
            {
                mainCallView.show();
            }
            if (callerInfoView != null)
            {
                callerInfoView.show();
            }
            if (statusView != null)
            {
                statusView.show();
            }

            holdMode = false;
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "exitHoldMode", null);
        }
    }

    /**
     * Must be called before any toggle, because toggleFullScreen relies on these views. It keeps
     * the application context rather than the one passed in, and starts the first auto-hide timer.
     */
    public void setViews(Showable holdCall, Showable mainCall, Showable callerInfo, Showable status, Showable controls, Context context)
    {
        holdCallView = holdCall;
        mainCallView = mainCall;
        callerInfoView = callerInfo;
        statusView = status;
        controlsView = controls;
        this.context = context.getApplicationContext();
        scheduleAutoHide();
    }

    // 2 toggles full screen, 1 restarts the auto-hide timer, 0 cancels it, 3 shows the controls
    public void handleEvent(IntValue event)
    {
        int e = event.value;
        if (e == 2)
        {
            toggleFullScreen();
        }
        else if (e == 1)
        {
            cancelAutoHide();
            scheduleAutoHide();
        }
        else if (e == 0)
        {
            cancelAutoHide();
        }
        else if (e == 3)
        {
            requestShowControls();
        }
    }

    /**
     * Takes effect on the next toggle; toolbarView must be set through setToolbarView before a
     * toggle runs with this enabled.
     */
    public void setFullScreenEnabled(boolean enabled)
    {
        fullScreenEnabled = enabled;
    }

    public void setToolbarView(View view)
    {
        toolbarView = view;
    }
}
