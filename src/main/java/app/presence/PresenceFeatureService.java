/*
 * Builds the presence feature around the presence service returned by SFHelper. initialize()
 * fetches that service into payload, creates five delegates that all share it, and registers the
 * callbacks of three of them. onServiceReady() then starts three delegates and adds a lifecycle
 * listener. That listener passes primary-service sign-in and sign-out to presenceSubscription,
 * presenceDelegate and contactStatus. initialize() must run before onServiceReady() and before the
 * listener can fire, because both dereference the fields that initialize() sets.
 */
package app.presence;

import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.presence.delegate.PresenceServiceDelegate;

import app.presence2.AutoAwayDelegate;
import app.presence2.BlockListObserver;
import app.presence2.PresenceDelegate;
import app.presence2.SubscriptionRequestDelegate;
import app.service.ServiceComponent;

public class PresenceFeatureService extends ServiceComponent<PresenceService>{
    private SubscriptionRequestDelegate presenceNotifier;
    private PresenceServiceDelegate presenceDelegate;
    private PresenceDelegate contactStatus;
    private AutoAwayDelegate presenceSubscription;
    private BlockListObserver presenceEventHandler;
    /**
     * This listener is only registered in onServiceReady, so the three fields it uses are already
     * set. Sign-out stops presenceSubscription before telling the other two, and sign-in starts it
     * first in the same order.
     */
    private LifeCycleManager.PrimaryServiceListener lifecycleListener = new LifeCycleManager.PrimaryServiceListener() {
        @Override
        public void onPrimaryServiceSignedOut() {
            presenceSubscription.stop();
            presenceDelegate.handleSignOut();
            contactStatus.onSignOut();
        }

        @Override
        public void onPrimaryServiceSignedIn() {
            presenceSubscription.start();
            presenceDelegate.handleSignIn();
            contactStatus.onSignIn();
        }
    };

    public PresenceFeatureService(JcfServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void initialize() {
        // payload is fetched first because every delegate constructor below takes it, so all
        // delegates act on the same presence service.
        payload = SFHelper.getPresenceService();

        // SubscriptionRequestDelegate
        presenceNotifier = new SubscriptionRequestDelegate(serviceManager, payload);
        presenceNotifier.registerRequestCallback();

        // PresenceServiceDelegate
        presenceDelegate = new PresenceServiceDelegate(payload);
        presenceDelegate.init(context);
        contactStatus = new PresenceDelegate(payload);
        contactStatus.registerPresenceCallback();
        // No register call is made for AutoAwayDelegate here; its setup waits for initDelegates()
        // in onServiceReady and start() on sign-in.
        presenceSubscription = new AutoAwayDelegate(serviceManager, payload, context);
        presenceEventHandler = new BlockListObserver(payload);
        presenceEventHandler.register();
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        presenceNotifier.init();
        presenceSubscription.initDelegates();
        contactStatus.onPresenceStart();
        // The listener is added last, so sign-in and sign-out callbacks only reach delegates that
        // were already initialised above.
        serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(lifecycleListener);
    }

    public AutoAwayDelegate getPresenceSubscription(){
        return presenceSubscription;
    }

    public SubscriptionRequestDelegate getPresenceNotifier(){
        return presenceNotifier;
    }

    public PresenceServiceDelegate getPresenceDelegate(){
        return presenceDelegate;
    }

    public PresenceDelegate getContactStatus(){
        return contactStatus;
    }
}
