/*
 * Base activity that can show its content as a centred, padded panel over the previous screen
 * instead of full screen. The mode defaults to on for tablets, survives recreation through the
 * saved-state bundle, and is reapplied on creation, configuration change and setHalfDisplay by
 * padding the content's parent. In half mode, connection-state and IP-change events are ignored,
 * the home-as-up indicator is hidden, fades replace the default transitions, and an optional
 * outside-touch dismissal finishes the activity.
 */
package app.startup;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import app.compat.LocaleUtils;
import com.cisco.jabber.app.upgrade.IpChangedEvent;
import com.cisco.jabber.service.lifecycle.IMPConnectionState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class HalfDisplayActivity extends BaseJabberActivity {
    /**
     * Only consulted by onTouchEvent; toggled by subclasses or by action-mode changes on tablets.
     */
    private boolean dismissOnOutsideTouch = false;
    /**
     * Overwritten in onMAMCreate from the saved bundle or the tablet check, so this initial value
     * is not what a new instance ends up using.
     */
    private boolean halfDisplay = true;
    private boolean showBackground = true;
    private boolean usesActionMode = false;


    /**
     * Connection-state handling runs only full screen; the half-display panel shows no connection
     * status.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IMPConnectionState state) {
        if(!halfDisplay) {
            this.handleConnectionState(state);
        }
    }

    /**
     * The background drawable frames the panel; it is skipped when not in half mode or when a
     * subclass disabled it beforehand via setBackgroundEnabled.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (halfDisplay && showBackground) {
            view.setBackgroundResource(R.drawable.half_display_background);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IpChangedEvent _ipChangedEvent) {
        if(!halfDisplay) {
            if (_ipChangedEvent != null) {
                super.onEvent(_ipChangedEvent);
            }
        }
    }

    /**
     * With a layout resource, the background goes on the android.R.id.content container rather
     * than on an inflated view.
     */
    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        if (halfDisplay && showBackground) {
            findViewById(android.R.id.content).setBackgroundResource(R.drawable.half_display_background);
        }
    }

    /**
     * Portrait example, 1200x1920: each side gets 1200/8/2 = 75 and top and bottom get
     * (1920-1200)/2 = 360. Landscape example, 1920x1200: total side padding is 1920-900 = 1020, so
     * 510 per side, and top and bottom use the dimension resource.
     */
    private void applyHalfDisplayPadding() {
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        int top;
        int horizontalPadding;
        if (LocaleUtils.isPortrait(this)) {
            horizontalPadding = width / 8;
            top = (height - width) / 2;
        } else {
            horizontalPadding = width - (int) (height * .75f);
            top = getResources().getDimensionPixelSize(R.dimen.half_display_padding_top);
        }
        // Apply top, left, right, and bottom padding to the parent view.
        horizontalPadding = horizontalPadding / 2;
        setContentPadding(horizontalPadding, top, horizontalPadding, top);
    }

    /**
     * Padding the parent of the content root shrinks the visible content without touching the
     * subclass layout.
     */
    private void setContentPadding(int left, int top, int right, int bottom) {
        ViewGroup parent = (ViewGroup) getContentRootView().getParent();
        parent.setPadding(left, top, right, bottom);
    }

    private void clearContentPadding() {
        setContentPadding(0, 0, 0, 0);
    }

    /**
     * Called on creation, configuration change and setHalfDisplay, so padding always matches the
     * current mode and orientation.
     */
    private void updateLayout() {
        if (halfDisplay) {
            applyHalfDisplayPadding();
        } else {
            clearContentPadding();
        }
    }

    @Override
    protected boolean isMinimizedCallsEnabled() {
        return !DynamicUIUtil.isTablet(this);
    }

    /**
     * The up indicator is shown only when the activity is not a half display.
     */
    @Override
    protected boolean showsHomeAsUp() {
        return !halfDisplay;
    }

    @Override
    protected void refreshConnectionState() {
        if(!halfDisplay) {
            super.refreshConnectionState();
        }
    }

    /**
     * The fade-out replaces the default exit animation only in half mode.
     */
    @Override
    public void finish() {
        super.finish();
        if (halfDisplay) {
            // Preserve the fade out transition in a half display
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    protected boolean isHalfDisplay() {
        return halfDisplay;
    }

    /**
     * Phones keep their current setting; on tablets outside touches dismiss only while no action
     * mode is active.
     */
    protected void updateDismissOnTouch(boolean usingActionMode) {
        if (DynamicUIUtil.isTablet(this)) {
            setDismissOnOutsideTouch(!usingActionMode);
        }
    }

    protected void setDismissOnOutsideTouch(boolean enable) {
        dismissOnOutsideTouch = enable;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    /**
     * A saved flag beats the tablet default, so a mode set by setHalfDisplay persists across
     * recreation; updateLayout then applies it.
     */
    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        if (savedInstanceState != null) {
            halfDisplay = savedInstanceState.getBoolean("HALF_DISPLAY");
        } else {
            // Half-displays are only enabled on tablets by default
            halfDisplay = DynamicUIUtil.isTablet(this);
        }
        updateLayout();
        if (halfDisplay) {
            // Transition the activity in by fading it in
            overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    /**
     * With action mode enabled, tablets start with outside-touch dismissal on and with the up
     * arrow hidden.
     */
    @Override
    public void onMAMPostCreate(Bundle savedInstanceState) {
        super.onMAMPostCreate(savedInstanceState);
        if (usesActionMode) {
            updateDismissOnTouch(false);
            ActionBar actionBar = getSupportActionBar();
            if (DynamicUIUtil.isTablet(this) && actionBar != null) {
                // Don't show the up arrow on tablets
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onMAMSaveInstanceState(@NonNull Bundle outState) {
        super.onMAMSaveInstanceState(outState);
        // Same key that onMAMCreate reads back.
        outState.putBoolean("HALF_DISPLAY", halfDisplay);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (usesActionMode) {
            updateDismissOnTouch(false);
        }
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        if (usesActionMode) {
            updateDismissOnTouch(true);
        }
    }

    /**
     * Activity.onTouchEvent only sees touches no view consumed; one outside the content's visible
     * rectangle finishes the activity when dismissal and half mode are both on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect dialogBounds = new Rect();
        getContentRootView().getGlobalVisibleRect(dialogBounds);
        if (dismissOnOutsideTouch && halfDisplay && !dialogBounds.contains((int) event.getX(), (int) event.getY())) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public final void setUsesActionMode(boolean enable) {
        usesActionMode = enable;
    }

    protected void setBackgroundEnabled(boolean enable) {
        showBackground = enable;
    }

    /**
     * Relays out immediately; the background set in setContentView is not added or removed here.
     */
    protected final void setHalfDisplay(boolean enable) {
        halfDisplay = enable;
        updateLayout();
    }

}
