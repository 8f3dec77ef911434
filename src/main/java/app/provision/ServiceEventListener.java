/*
 * Callback that receives two service event vectors when service events change.
 */
package app.provision;

import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;

public interface ServiceEventListener
{
    void onServiceEventsChanged(ServiceEventVector list, ServiceEventVector list2);
}
