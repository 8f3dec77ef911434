/*
 * Hint for the all-rooms button. create builds it only when checkAppStatus is false, the screen is
 * not extra large and the hint is not yet marked started. Any other outcome marks it started, so a
 * suppressed hint is not offered later. dismiss also marks it started.
 */
package com.cisco.jabber.fte;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.compat.ViewUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.JabberUtils;

@SuppressLint("ViewConstructor")
public class AllRoomFteOverlay extends TargetTooltip {
    public AllRoomFteOverlay(@NonNull Context context, int layoutResId, int fabBrowserRoomId) {
        super(context, layoutResId, fabBrowserRoomId);
    }

    public static AnchoredFteOverlay create(Context context) {
        if (context == null) {
            return null;
        }
        boolean showFte= !JabberUtils.checkAppStatus(context) && !ViewUtils.isXLargeScreen(context);
        showFte = showFte && !JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isAllRoomFteStarted();
        if(showFte) {
            return new AllRoomFteOverlay(context, R.layout.fte_all_room, R.id.fab_browser_pchat);
        }
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markAllRoomFteStarted();
        return null;
    }

    @Override
    protected void dismiss() {
        super.dismiss();

        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().markAllRoomFteStarted();
    }

    /**
     * These return the ids of the hint's container and arrow views for the TargetTooltip
     * superclass.
     */
    @Override
    protected int getContainerId() {
        return R.id.fte_all_room_container;
    }

    @Override
    protected int getArrowId() {
        return R.id.fte_all_room_arrow;
    }
}
