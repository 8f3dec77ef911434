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

    private CallController callDelegate;

    private CallStateManager callStateManager;

    private TelephonyController sessionDelegate;

    private TelephonyLineDelegate lineDelegate;

    private VoicePushTelemetry mediaDelegate;

    private TelephonyRenderManager renderManager;

    public TelephonyServiceDelegates(JcfServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void initialize() {
        // Fetched once here; every delegate built later wraps this service instance.
        payload = SFHelper.getTelephonyService();
    }

    /**
     * Each getter builds its delegate on the first call and returns that same instance afterwards.
     * The getters hold no lock, so two threads making the first call at once may each build one.
     */
    public CallController getCallDelegate() {
        if (callDelegate == null) {
            callDelegate = new CallController(payload);
            callDelegate.initialize();
        }
        return callDelegate;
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

    public TelephonyController getSessionDelegate() {
        if (sessionDelegate == null) {
            sessionDelegate = new TelephonyController(payload);
            sessionDelegate.registerObservers();
        }
        return sessionDelegate;
    }

    /**
     * Store in-call state data
     */
    public CallStateManager getCallStateManager() {
        if (callStateManager == null) {
            callStateManager = new CallStateManager();
            callStateManager.clearCallStates();
        }

        return callStateManager;
    }

    /**
     * The calls of this device: the same controller as getSessionDelegate().
     */
    public TelephonyController getTelephonyController() {
        return getSessionDelegate();
    }

    public TelephonyController getTelephonyDelegate() {
        return getSessionDelegate();
    }

    public TelephonyController getTelephonyServiceDelegate() {
        return getSessionDelegate();
    }

    public TelephonyController getTelephonyService() {
        return getSessionDelegate();
    }

    public TelephonyController getConversationManager() {
        return getSessionDelegate();
    }

    public CallController getCallController() {
        return getCallDelegate();
    }

    public TelephonyLineDelegate getTelephonyLineDelegate() {
        return getLineDelegate();
    }

    public TelephonyController getConversationDelegates() {
        return getSessionDelegate();
    }

    public TelephonyController getCallManager() {
        return getSessionDelegate();
    }

    public TelephonyController getDeviceServices() {
        return getSessionDelegate();
    }

    public TelephonyController getPhoneModeController() {
        return getSessionDelegate();
    }

    public TelephonyController getNumberFormatter() {
        return getSessionDelegate();
    }

    /** The device's video settings and its cameras. */
    public CallController getVideoConfig() {
        return getCallDelegate();
    }

    public CallController getCameraController() {
        return getCallDelegate();
    }

    /** Where the video of the calls is drawn. */
    public TelephonyRenderManager getVideoService() {
        return getRenderManager();
    }

    public TelephonyRenderManager getPreviewController() {
        return getRenderManager();
    }

    public TelephonyRenderManager getVideoWindowManager() {
        return getRenderManager();
    }

    /** The in-call state the call screens share. */
    public CallStateManager getTelecomHelper() {
        return getCallStateManager();
    }

    public CallStateManager getIncomingCallNotifier() {
        return getCallStateManager();
    }

    public CallStateManager getCallStateReporter() {
        return getCallStateManager();
    }

    public CallStateManager getCallState() {
        return getCallStateManager();
    }

    public VoicePushTelemetry getMediaDelegate() {
        if (mediaDelegate == null) {
            // Unlike the other delegates, this one gets no setup call after construction.
            mediaDelegate = new VoicePushTelemetry(payload);
        }
        return mediaDelegate;
    }
}
