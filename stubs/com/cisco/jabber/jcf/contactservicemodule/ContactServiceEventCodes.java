// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

public enum ContactServiceEventCodes {
    AddDirectoryGroupFailed,
    DirectoryGroupAlreadyExist,
    DirectoryGroupLimitExceeded,
    DirectoryHealthEnum_Error,
    DirectoryHealthEnum_InvalidCredentials,
    DirectoryHealthEnum_Timeout,
    DirectoryHealthEnum_ConnectionRefused,
    DirectoryHealthEnum_CannotContactTheServer,
    DirectoryHealthEnum_GeneralFipsError;

    public int swigValue() {
        return ordinal();
    }

    public static ContactServiceEventCodes swigToEnum(int value) {
        ContactServiceEventCodes[] values = values();
        if (value >= 0 && value < values.length) {
            return values[value];
        }
        throw new IllegalArgumentException("No enum " + ContactServiceEventCodes.class + " with value " + value);
    }
}
