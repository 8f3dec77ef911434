// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Fetches the configuration from the server again.
 */
public class ConfigRefetchHandler {
    private final SystemService systemService;

    ConfigRefetchHandler(SystemService systemService) {
        this.systemService = systemService;
    }

    /**
     * Applies the server's current configuration when signed in; otherwise there is no server to ask.
     */
    public void TriggerConfigRefetch() {
        if (systemService.getLifeCycle().getState() == LifeCycleState.SIGNEDIN) {
            SystemServerSide.applyServerConfig();
        }
    }
}
