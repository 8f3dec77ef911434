/*
 * Telephony reconnection step. If the phone device is already connected, including SRST mode, it
 * reports success at once. Otherwise it listens for status changes, requests a reconnect when the
 * device is disconnected, and posts the step 3 result once the status becomes connected or
 * disconnected. The listener is created lazily, removed as soon as it reports, and removed again
 * on destroy. The report button is withheld while the device is connected.
 */
package com.cisco.jabber.system.networkdiagnose;

import com.cisco.im.intune.R;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.utils.Logger;
import events.ResultEvent;
import org.greenrobot.eventbus.EventBus;

public class TelephonyNetworkDiagnoseActivity extends BaseNetworkDiagnoseActivity {

    /**
     * Built lazily by getConnectionListener and kept after removal, so the same instance is reused
     * and can still be removed on destroy.
     */
    private TelephonyFeatureSet.TelephonyStatusListener connectionListener;

    private TelephonyFeatureSet getFeatureSets() {
        return JcfServiceManager.getInstance().getSystemServiceManager().getTelephonyFeatureSet();
    }

    private TelephonyService getTelephonyService() {
        return SFHelper.getTelephonyService();
    }

    private TelephonyFeatureSet.TelephonyStatusListener getConnectionListener() {
        if (connectionListener == null) {
            connectionListener = new TelephonyFeatureSet.TelephonyStatusListener() {
                @Override
                public void notifyStatusChanged() {
                    Logger.debug(Logger.LoggerModule.NETWORK_DIAGNOSE, TelephonyNetworkDiagnoseActivity.class, "OnConnectionStatusChanged",
                            "Telephony ConnectionStatusChanged: %s", getTelephonyService().getConnectionStatus());
                    TelephonyDeviceConnectionStatus status = getTelephonyService().getConnectionStatus();
                    // Only these statuses end the wait: connected or SRST posts success, and
                    // disconnected posts failure with the feature set's error message. Any other
                    // status leaves the listener registered for the next change.
                    if (TelephonyDeviceConnectionStatus.Connected == status || TelephonyDeviceConnectionStatus.ConnectedInSRSTMode == status) {
                        // Removing before posting keeps later status changes from posting a second
                        // step 3 result.
                        removeConnectionListener();

                        DiagnoseResult result = new DiagnoseResult(getServiceId(), 3);
                        result.addSuggestion(R.string.suggestion_for_connected);
                        EventBus.getDefault().post(new ResultEvent(result));
                    } else if (TelephonyDeviceConnectionStatus.Disconnected == status) {
                        removeConnectionListener();

                        DiagnoseResult result = new DiagnoseResult(getServiceId(), 3);
                        result.setTitleId(getFeatureSets().getErrorMessageResId());
                        result.addSuggestion(R.string.suggestion_restart_jabber);
                        EventBus.getDefault().post(new ResultEvent(result));
                    }
                }

                @Override
                public void onConversationsChanged() {
                    // Do nothing.
                }
            };
        }

        return connectionListener;
    }

    /**
     * Does nothing until the listener has been created.
     */
    private void removeConnectionListener() {
        if (null != connectionListener) {
            getFeatureSets().removeStatusListener(connectionListener);
        }
    }

    @Override
    protected void reconnect() {
        if (JcfServiceManager.getInstance().getLifeCycleManager().isSignedIn()) {
            TelephonyDeviceConnectionStatus status = getTelephonyService().getConnectionStatus();
            if (TelephonyDeviceConnectionStatus.Connected == status || TelephonyDeviceConnectionStatus.ConnectedInSRSTMode == status) {
                DiagnoseResult result = new DiagnoseResult(getServiceId(), 3);
                result.addSuggestion(R.string.suggestion_for_connected);
                EventBus.getDefault().post(new ResultEvent(result));
            } else {
                // The listener is added before reconnectPhone so that a status change caused by
                // the reconnect is caught. For non-connected statuses other than disconnected, no
                // reconnect is requested and the listener waits for the next change.
                getFeatureSets().addStatusListener(getConnectionListener());
                if (TelephonyDeviceConnectionStatus.Disconnected == status) {
                    getFeatureSets().reconnectPhone();
                }
            }
        } else {
            // Not signed in: no reconnect is attempted and step 3 fails.
            DiagnoseResult result = new DiagnoseResult(getServiceId(), 3);
            result.setTitleId(R.string.failed_to_reconnect);
            result.addSuggestion(R.string.suggestion_restart_jabber);
            EventBus.getDefault().post(new ResultEvent(result));
        }
    }

    @Override
    protected boolean canSendPrt(DiagnoseResult result) {
        // The status is read twice, and neither read may be connected or SRST for a report to be
        // offered.
        return super.canSendPrt(result) &&
                (TelephonyDeviceConnectionStatus.Connected != getTelephonyService().getConnectionStatus() &&
                        TelephonyDeviceConnectionStatus.ConnectedInSRSTMode != getTelephonyService().getConnectionStatus());
    }

    @Override
    public void onMAMDestroy() {
        super.onMAMDestroy();
        // Detaches the listener so the feature set stops calling back into this destroyed
        // activity.
        removeConnectionListener();
    }
}
