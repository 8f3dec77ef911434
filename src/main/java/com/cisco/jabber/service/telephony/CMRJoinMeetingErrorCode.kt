/*
 * Maps the telephony event codes for failed meeting joins to the string resources shown to the
 * user. Each constant stores the native code's swig value and a message resource, and several
 * distinct failures share the generic failed-to-join message. Callers look up a constant from a
 * received code with findByErrorCode and pair its message with the single title from getTitleRes.
 */
package com.cisco.jabber.service.telephony

import androidx.annotation.StringRes
import com.cisco.im.intune.R

enum class CMRJoinMeetingErrorCode(val errorCode: Int, @StringRes val strRes: Int) {

    FailedToJoinCMRMeeting(
        com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.FailedToJoinCMRMeeting.swigValue(), R.string.cmr_meeting_failed_to_join
    ),

    CMRCallFailed(
        com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRCallFailed.swigValue(), R.string.cmr_meeting_failed_to_join
    ),

    CMRMeetingNotStarted(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRMeetingNotStarted.swigValue(), R.string.cmr_meeting_not_start),

    CMRMeetingIDInvalid(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRMeetingIDInvalid.swigValue(), R.string.cmr_meeting_id_invalid),

    CMRMeetingTerminating(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRMeetingTerminating.swigValue(), R.string.cmr_meeting_terminating),

    CMRMeetingSiteInvalid(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRMeetingSiteInvalid.swigValue(), R.string.cmr_meeting_site_invalid),

    CMRMeetingLinkNotFound(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRMeetingLinkNotFound.swigValue(), R.string.cmr_meeting_link_not_found),

    /**
     * From here through CMRHostHasTooManyMeetings, each specific cause falls back to the generic
     * failed-to-join message, so the message alone does not tell these failures apart.
     */
    CMRModeratorRequired(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRModeratorRequired.swigValue(), R.string.cmr_meeting_failed_to_join),

    PMRUserAccountLockedOut(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.PMRUserAccountLockedOut.swigValue(), R.string.cmr_meeting_failed_to_join),

    PMRAccountSuspended(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.PMRAccountSuspended.swigValue(), R.string.cmr_meeting_failed_to_join),

    CMRCallFull(com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRCallFull.swigValue(), R.string.cmr_meeting_failed_to_join),

    CMRHostHasTooManyMeetings(
        com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRHostHasTooManyMeetings.swigValue(), R.string.cmr_meeting_failed_to_join
    ),

    CMRMeetingCanOnlyJoinOne(
        com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceEventCodes.CMRMeetingCanOnlyJoinOne.swigValue(), R.string.cmr_meeting_can_only_join_one
    );

    companion object {
        @JvmStatic
        @StringRes
        fun getTitleRes(): Int {
            return R.string.cmr_meeting_failed_join_title
        }

        @JvmStatic
        fun findByErrorCode(errorCode: Long): CMRJoinMeetingErrorCode? {
            val values = values()
            for (i in values.indices) {
                if (errorCode.toInt() == values[i].errorCode) {
                    return values[i]
                }
            }
            return null
        }
    }
}
