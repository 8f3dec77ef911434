// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The signed-in cloud-drive account. */
public class EcmSelfInfo {
    private final String displayname;
    private final String email;
    private final MsEcmDriveType ecmDriveType;

    EcmSelfInfo(String displayname, String email, MsEcmDriveType ecmDriveType) {
        this.displayname = displayname;
        this.email = email;
        this.ecmDriveType = ecmDriveType;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getEmail() {
        return email;
    }

    public MsEcmDriveType getEcmDriveType() {
        return ecmDriveType;
    }
}
