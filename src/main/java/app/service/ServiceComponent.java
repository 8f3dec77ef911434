/*
 * Base class for service parts that hold the service manager, the application context and a typed
 * payload; the constructor stores the first two and then calls initialize.
 */
package app.service;

import android.content.Context;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

public abstract class ServiceComponent<T> {

    protected Context context;
    protected JcfServiceManager serviceManager;
    protected T payload;

    protected abstract void initialize();

    /**
     * initialize runs inside this constructor, before a subclass's field initializers and
     * constructor body, so subclass fields are not yet set when it runs.
     */
    public ServiceComponent(JcfServiceManager serviceManager) {
        this.serviceManager = serviceManager;
        this.context = JabberApplication.requireInstance();
        initialize();
    }

    /**
     * The default only logs.
     */
    public void onServiceReady() {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "onServiceReady", null);
    }

}
