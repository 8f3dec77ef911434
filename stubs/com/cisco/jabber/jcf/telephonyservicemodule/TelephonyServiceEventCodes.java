// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

public enum TelephonyServiceEventCodes {
    FailedToJoinCMRMeeting,
    CMRCallFailed,
    CMRMeetingNotStarted,
    CMRMeetingIDInvalid,
    CMRMeetingTerminating,
    CMRMeetingSiteInvalid,
    CMRMeetingLinkNotFound,
    CMRModeratorRequired,
    PMRUserAccountLockedOut,
    PMRAccountSuspended,
    CMRCallFull,
    CMRHostHasTooManyMeetings,
    CMRMeetingCanOnlyJoinOne,
    SparkAPIBreakingChangeError;

    public final int swigValue() {
        return ordinal();
    }
}
