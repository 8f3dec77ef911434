/*
 * Gives each of its 17 presence-service callbacks an empty body, so a subclass can override only
 * the events it cares about and every other notification is ignored.
 */
package app.presence3;

import com.cisco.jabber.jcf.impresenceservicesmodule.LocationOptionVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceOptionVector;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceServiceObserver;

public class EmptyPresenceServiceObserver extends PresenceServiceObserver {

    @Override
    public void OnAutoAwayTimerChanged() {

    }

    @Override
    public void OnAuthenticationStatusChanged() {

    }

    @Override
    public void OnGuidChanged() {

    }

    @Override
    public void OnInfoChanged() {

    }

    @Override
    public void OnCapabilitiesChanged() {

    }

    @Override
    public void OnPrivacyListChanged() {

    }

    @Override
    public void OnDesktopShareTokenChanged() {

    }

    @Override
    public void OnBulkUpdateInProgressChanged() {

    }

    @Override
    public void OnCalendarIntegrationChanged() {

    }

    /**
     * This callback has no arguments, so an override learns that the option changed but not its
     * new value.
     */
    @Override
    public void OnCurrentPresenceOptionChanged() {

    }

    @Override
    public void OnCurrentLocationOptionChanged() {

    }

    /**
     * Both vectors are ignored here; an override receives the two presence option lists the
     * service passes.
     */
    @Override
    public void OnPresenceOptionsChanged(PresenceOptionVector presenceOptionVector, PresenceOptionVector presenceOptionVector1) {

    }

    /**
     * As with presence options, both location option vectors are ignored unless overridden.
     */
    @Override
    public void OnLocationOptionsChanged(LocationOptionVector locationOptionVector, LocationOptionVector locationOptionVector1) {

    }

    @Override
    public void OnCurrentLocationModeChanged() {

    }

    @Override
    public void OnEnableAutoAwayTimerChanged() {

    }

    @Override
    public void OnEnableAwayWhenPCLockedChanged() {

    }

    @Override
    public void OnEnableInAMeetingStatusChanged() {

    }
}
