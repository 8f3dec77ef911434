// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

public enum InstantMessageCommandCode {
    IMCMD_MEETING_INVITE,
    IMCMD_MEETING_ACCEPT,
    IMCMD_MEETING_DECLINE,
    IMCMD_CMR_MEETING_INVITATION,
    IMCMD_ESCALATE_TO_VIDEO_BRIDGE,
    IMCMD_CALENDAR_INVITEMORE,
    IMCMD_CALENDAR_REMINDER,
    IMCMD_SCREENCAPTURE_FILES_INFO,
    IMCMD_WBXMEETING_INVITATE_ATTENDEES_;

    public final int swigValue() {
        return ordinal();
    }
}
