/*
 * Pairs a RemoteCameraAction with an enabled flag; both are public, mutable fields set by the
 * constructor.
 */
package app.state.model;

import com.cisco.jabber.jcf.telephonyservicemodule.RemoteCameraAction;

public class RemoteCameraState {
    public RemoteCameraAction action;
    public boolean enabled;

    public RemoteCameraState(RemoteCameraAction action, boolean enabled) {
        this.action = action;
        this.enabled = enabled;
    }
}
