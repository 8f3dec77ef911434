// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** Which link scopes the cloud drive allows for the files being shared. */
public class EcmSharingOptions {
    private final EcmSharingCap anyone;
    private final EcmSharingCap organisation;
    private final boolean canShareAbsoluteUrl;

    EcmSharingOptions(EcmSharingCap anyone, EcmSharingCap organisation, boolean canShareAbsoluteUrl) {
        this.anyone = anyone;
        this.organisation = organisation;
        this.canShareAbsoluteUrl = canShareAbsoluteUrl;
    }

    public EcmSharingCap getAnyone() {
        return anyone;
    }

    public EcmSharingCap getOrganisation() {
        return organisation;
    }

    public boolean getCanShareAbsoluteUrl() {
        return canShareAbsoluteUrl;
    }
}
