package com.cisco.jabber.service.telephony;

import android.app.Activity;
import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.IntPair;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.mediadeviceservicemodule.MediaDeviceService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.PreferredRegistrationMode;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDevice;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceHuntGroupState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLineVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.CallIncomingActivity;
import com.cisco.jabber.telephony.call.HuntGroupLoggedOutDialogActivity;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import app.compat.AudioRouteState;
import app.notification.NotificationHelper;
import app.telephony2.CallMuteListener;
import telephony.DeviceObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller class used to control call actions in TelephonyManager
 *
 */
public class CallController {

    private final DeviceEventListener deviceListener;
    private final List<CallMuteListener> callbacks;
    private List<HuntGroupListener> huntGroupListeners;
    private final TelephonyService service;
    /**
     * Refreshed from state each time handleHuntGroupLoggedOut runs.
     */
    private String lastHuntGroupState;

    /**
     * The no-argument Handler binds to the constructing thread's Looper. The constructor must run
     * on a Looper thread or it throws.
     */
    private Handler handler;

    /**
     * In-memory store for "prevHuntGroupState"; it lives only as long as this controller.
     */
    private Bundle state;

    /**
     * Set when the end of the call was asked for from outside the call screen (the watch).
     */
    private boolean endRequested;

    /**
     * Tablets only. n is true for the front camera. A missing WindowManager falls back to
     * ROTATION_0.
     */
    private void updateOrientation(boolean n) {
        if (AudioRouteState.isTablet()) {
            WindowManager windowManager = (WindowManager) JabberApplication.getApplication()
                    .getSystemService(Context.WINDOW_SERVICE);
            int displayRotation = windowManager != null ?
                    windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
            CallLauncher.applyOrientationForDevice(service, displayRotation, n);
        }
    }


    /**
     * Checks if the front camera is being used.
     * @return true if currently on front camera.
     */
    public static boolean isFrontCamera() {
        // No media device service is treated as front camera.
        final MediaDeviceService mediaDeviceService = SFHelper.getMediaDeviceService();
        // when media device service is not available, the camera status should be front
        return mediaDeviceService == null
                || "Front".equals(mediaDeviceService.getCaptureDevice());
    }

    private class DeviceEventListener extends DeviceObserver {

        /**
         * Alerts only on a LoggedIn→LoggedOut transition. With nothing stored the default is
         * LoggedOut, so the first LoggedOut event never alerts. Any other current state, null
         * included, cancels the hunt group notification.
         */
        private void handleHuntGroupLoggedOut() {
            lastHuntGroupState = state.getString("prevHuntGroupState", TelephonyDeviceHuntGroupState.LoggedOut.toString());
            if (getHuntGroupState() == TelephonyDeviceHuntGroupState.LoggedOut) {

                if (! lastHuntGroupState.equals(TelephonyDeviceHuntGroupState.LoggedIn.toString())) {
                    // Condition not met to display the alert
                    return;
                }

                boolean needDelay = false;
                if (JabberUtils.isJabberActive()) {
                    Activity activity = JabberApplication.getCurrentActivity();
                    if (activity instanceof CallIncomingActivity) {
                        // Delay the alert while the incoming call screen is in front.
                        needDelay = true;
                    }
                }

                // Waits 500 ms while the incoming call screen is in front, otherwise posts with no
                // delay.
                handler.postDelayed(new Runnable() {

                    /** {@inheritDoc}.
                     */
                    @Override
                    public void run() {
                        // Rechecked because the state may have changed before the post runs.
                        if (getHuntGroupState() == TelephonyDeviceHuntGroupState.LoggedOut) {
                            if (JabberUtils.isJabberActive()) {
                                showLoggedOutDialog();
                                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                                        "handleHuntGroupLoggedOutIndication",
                                        "show hunt group log out dialog");
                            } else {
                                /* inactive, show a notification */
                                NotificationHelper.showHuntGroupLoggedOutNotification(JabberApplication.getApplication());
                                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                                        "handleHuntGroupLoggedOutIndication",
                                        "show hunt group log out notification");
                            }
                        }
                    }
                }, needDelay ? 500 : 0);
            } else {
                NotificationHelper.cancelHuntGroup();
            }
        }

        private void showLoggedOutDialog() {
            postLoggedOutEvent();

            HuntGroupLoggedOutDialogActivity.start(JabberApplication.getApplication());
        }

        private void postLoggedOutEvent() {
            EventBus.getDefault().post(new IntPair(R.string.hunt_group, R.string.hunt_group_logged_out_dialog_message));
        }

        /** {@inheritDoc}*/
        @Override
        public void OnConnectionFailureReasonChanged() {
            TelephonyDevice telephonyService = service.getSelectedDevice();
            if (telephonyService != null) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                        "OnConnectionFailureReasonChanged", " %s %s", telephonyService.getConnectionFailureReason().toString(),
                        service.getConnectionFailureReason().toString());
            }
        }

        /** {@inheritDoc}*/
        @Override
        public void OnHuntGroupStateChanged() {
            // handleHuntGroupLoggedOut must run before prevHuntGroupState is overwritten below,
            // since it compares against the previous event's state.
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnHuntGroupStateChanged", "Hunt group state changed");
            
            // Check if hunt group is enabled and if the TelephonyDevice is initialized
            if (!isHuntGroupEnabled()) {
                return;
            }
            TelephonyDevice telephonyDevice = service.getSelectedDevice();
            if (telephonyDevice == null) {
                return;
            }

            // Listeners may receive null here; a null state is not stored, so the previous one
            // remains.
            handleHuntGroupLoggedOut();
            
            TelephonyDeviceHuntGroupState newState = telephonyDevice.getHuntGroupState();

            notifyHuntGroupState(newState);

            if (newState != null) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnHuntGroupStateChanged",
                        "Hunt group state changed to: " + newState.toString());
                state.putString("prevHuntGroupState", newState.toString());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void OnIsDVOConfiguredChanged() {
            // A device without DVO configured forces Single registration. Listeners are notified
            // whenever a device is selected.
            TelephonyDevice telephonyDevice = service.getSelectedDevice();
            if (telephonyDevice != null && !telephonyDevice.getIsDVOConfigured()) {
                service.setDVORegistrationMode(PreferredRegistrationMode.Single);
                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                        "OnIsDVOConfiguredChanged", PreferredRegistrationMode.Single.toString());
            }
            if (telephonyDevice != null) {
                notifyDVOConfigured(telephonyDevice.getIsDVOConfigured());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void OnIsVideoEnabledChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnIsVideoEnabledChanged", null);
            TelephonyDevice telephonyDevice = service.getSelectedDevice();
            if (telephonyDevice != null) {
                notifyVideoEnabled(telephonyDevice.getIsVideoEnabled());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void OnLinesChanged(TelephonyLineVector newLines, TelephonyLineVector oldLines) {
            Logger.verbose(Logger.LoggerModule.TELEPHONY, this, "OnLinesChanged",
                    "TelephonyLineVector size:%s", newLines.size());
            // An empty line list does not trigger a refresh.
            if (newLines.size() > 0) {
                JcfServiceManager.getInstance().getTelephonyServiceManager().getLineDelegate().onLineChanged();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void OnMobileIdentityChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnMobileIdentityChanged", null);
            updateCallbackNumber();
        }
    }

    /**
     * Notify listeners that the video enabled state has changed.
     */
    protected void notifyVideoEnabled(boolean isVideoEnabled) {
        for (CallMuteListener callback : callbacks) {
            callback.onSpeakerMuted(isVideoEnabled);
        }
    }

    /**
     * Stores null when no device is selected.
     */
    void updateCallbackNumber() {
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateDVOCallbackNumber", getCallbackNumber());
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate()
                .setDvoCallbackNumber(getCallbackNumber());
    }

    /**
     * Constructor
     * @param service The {@link TelephonyService} managed by this controller.
     */
    protected CallController(TelephonyService service) {
        this.service = service;
        deviceListener = new DeviceEventListener();
        callbacks = new ArrayList<>();
        huntGroupListeners = new ArrayList<>();
        // Ties delayed hunt group work to this constructing thread.
        handler = new Handler();
        state = new Bundle();
    }

    /**
     * Interface for monitoring hunt group state changes.
     */
    public interface HuntGroupListener {
        /**
         * Notify listener hunt group state changed.
         *
         * @param state new state of this hunt group.
         */
        void onHuntGroupState(TelephonyDeviceHuntGroupState state);
    }

    /**
     * Add a callback to handle mute state events.
     * @param callback The call mute state change handler.
     */
    public void addCallback(CallMuteListener callback) {
        // Duplicates are ignored, so each callback is notified once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Add a listener to Hunt group state.
     *
     * @param listener hunt group listener.
     */
    public void addHuntGroupListener(HuntGroupListener listener) {
        if (!huntGroupListeners.contains(listener)) {
            huntGroupListeners.add(listener);
        }
    }

    /**
     * Get current hunt group state.
     * @return current {@link TelephonyDeviceHuntGroupState} status
     */
    public TelephonyDeviceHuntGroupState getHuntGroupState() {
        // Returns null without a service or selected device. Callers compare with ==, so null
        // never counts as LoggedOut.
        if (service != null) {
            TelephonyDevice telephonyDevice = service.getSelectedDevice();
            if (telephonyDevice != null) {
                return telephonyDevice.getHuntGroupState();
            }
        }

        return null;
    }

    /**
     * Get current callback number.
     * @return current callback number.
     */
    public String getCallbackNumber() {
        // Null when no device is selected.
        TelephonyDevice telephonyDevice = service.getSelectedDevice();
        return telephonyDevice != null ? telephonyDevice.getMobileIdentity() : null;
    }

    /**
     * Get current ringtone volume
     * @return current ringtone volume
     */
    public RingtoneVolume getRingtoneVolume() {
        TelephonyDevice telephonyDevice = service.getSelectedDevice();
        return telephonyDevice != null ? telephonyDevice.getRingtoneVolume() : null;
    }

    /**
     * This method initialize the call controller.
     */
    protected void initialize() {
        
    }

    /**
     * Check if the service has ability to support call back from device.
     * @return {@link TelephonyDevice#getIsDVOConfigured()} of the selected device
     */
    public boolean isDVOConfigured() {
        // False when no device is selected, as in isSecureMode and isVideoEnabled.
        TelephonyDevice telephonyService = service.getSelectedDevice();
        return telephonyService != null ? telephonyService.getIsDVOConfigured() : false;
    }

    /**
     * Check if hunt group is enabled.
     * @return {@link TelephonyService#getEnableHuntGroup()}
     */
    public boolean isHuntGroupEnabled() {
        return service.getEnableHuntGroup();
    }

    /**
     * Check if secure mode is enabled.
     * @return {@link TelephonyDevice#getIsSecureMode()} of the selected device
     */
    public boolean isSecureMode() {
        TelephonyDevice telephonyService = service.getSelectedDevice();
        return telephonyService != null ? telephonyService.getIsSecureMode() : false;
    }


    /**
     * Check if video is enabled.
     * @return {@link TelephonyDevice#getIsVideoEnabled()} of the selected device
     */
    public boolean isVideoEnabled() {
        TelephonyDevice telephonyService = service.getSelectedDevice();
        return telephonyService != null ? telephonyService.getIsVideoEnabled() : false;
    }

    /**
     * Notify listeners when Direct Voice Over Internet service availability changes.
     * @param dvoConfigured If DVOI service is available.
     */
    protected void notifyDVOConfigured(boolean dvoConfigured) {
        for (CallMuteListener listener : callbacks) {
            listener.onMuteChanged(dvoConfigured);
        }
    }


    /**
     * Notify listeners when Hunt group state changes.
     *
     * @param state current Hunt group state.
     */
    protected void notifyHuntGroupState(TelephonyDeviceHuntGroupState state) {
        // state may be null; see OnHuntGroupStateChanged.
        for (HuntGroupListener listener : huntGroupListeners) {
            listener.onHuntGroupState(state);
        }
    }

    /**
     * Remove the handler when a mute state change event occurs.
     * @param callback An event handler for mute state change.
     */
    public void removeCallback(CallMuteListener callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    /**
     * Remove hunt group listener.
     * @param listener hunt group listener to remove.
     */
    public void removeHuntGroupListener(HuntGroupListener listener) {
        if (huntGroupListeners.contains(listener)) {
            huntGroupListeners.remove(listener);
        }
    }

    public void setEndRequested(boolean endRequested) {
        this.endRequested = endRequested;
    }

    /**
     * Method to swap camera for self view.
     */
    public void switchCamera() {
        switchSelfViewCamera2();
    }

    public void switchSelfViewCamera2() {
        // Any capture device other than "Front", null included, switches to Front. Tablet
        // orientation is then reapplied for the new camera.
        final MediaDeviceService mediaDeviceService = SFHelper.getMediaDeviceService();
        if (mediaDeviceService != null) {
            if ("Front".equals(mediaDeviceService.getCaptureDevice())) {
                mediaDeviceService.setCaptureDevice("Back");
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "switchSelfViewCamera", "switchSelfViewCamera() - swap to Back ? ");
                updateOrientation(false);
            } else {
                mediaDeviceService.setCaptureDevice("Front");
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "switchSelfViewCamera", "switchSelfViewCamera() - swap to Front ? ");
                updateOrientation(true);
            }
        }
    }

    /**
     * Method used to toggle hunt group login state
     */
    public void toggleHuntGroupLogin() {
        // No-op without a service or selected device.
        if (service != null) {
            TelephonyDevice telephonyDevice = service.getSelectedDevice();
            if (telephonyDevice != null) {
                Logger.debug(Logger.LoggerModule.TELEPHONY, this, "toggleHuntGroupLogin", "Toggle Hunt Group Login");
                telephonyDevice.toggleHuntGroupLogin();
            }
        }
    }

    /**
     * Register current device for listeners.
     */
    protected void registerObserver() {
        // Observes only the device selected at call time. The callback number is updated even
        // without a device, storing null.
        TelephonyDevice device = service.getSelectedDevice();
        if (device != null) {
            device.addObserver(deviceListener);
        }
        updateCallbackNumber();
    }
}
