/*
 * Holds the telephony service and builds each helper that works on it on first request: call
 * control, line handling, video rendering, telephony control, call state and push telemetry.
 * initialize stores the service as payload. Each getter then creates its helper once with that
 * payload, runs a one-time setup step where there is one, and returns the same instance
 * afterwards. Helpers keep the service they were given, so initialize has to run before the first
 * getter.
 */
package com.cisco.jabber.service.telephony;

import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.service.JcfServiceManager;

import app.service.ServiceComponent;
import app.telephony2.VoicePushTelemetry;

/**
 * This class handles Telephony specific delegates.
 */
public class TelephonyServiceDelegates extends ServiceComponent<TelephonyService> {

    private CallController callController;

    private CallStateManager callStateManager;

    private TelephonyController telephonyController;

    private TelephonyLineDelegate lineDelegate;

    private VoicePushTelemetry voicePushTelemetry;

    private TelephonyRenderManager renderManager;

    public TelephonyServiceDelegates(JcfServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void initialize() {
        payload = SFHelper.getTelephonyService();
    }

    public CallController getCallController() {
        if (callController == null) {
            callController = new CallController(payload);
            // Setup runs only on creation, so later calls return the instance without initializing
            // it again.
            callController.initialize();
        }
        return callController;
    }

    public TelephonyLineDelegate getLineDelegate() {
        if (lineDelegate == null) {
            lineDelegate = new TelephonyLineDelegate(payload);
            lineDelegate.onLineChanged();
        }
        return lineDelegate;
    }

    public TelephonyRenderManager getRenderManager() {
        if (renderManager == null) {
            renderManager = new TelephonyRenderManager(payload);
            renderManager.initRenderSinks();
        }
        return renderManager;
    }

    public TelephonyController getTelephonyController() {
        if (telephonyController == null) {
            telephonyController = new TelephonyController(payload);
            telephonyController.registerObservers();
        }
        return telephonyController;
    }

    /**
     * Store in-call state data
     */
    public CallStateManager getCallStateManager() {
        if (callStateManager == null) {
            callStateManager = new CallStateManager();
            // Built without the service, unlike the other helpers, and its per-call map is cleared
            // once at creation.
            callStateManager.clearCallStates();
        }

        return callStateManager;
    }

    public VoicePushTelemetry getVoicePushTelemetry() {
        if (voicePushTelemetry == null) {
            // Unlike the other getters, no setup step follows construction.
            voicePushTelemetry = new VoicePushTelemetry(payload);
        }
        return voicePushTelemetry;
    }
}
