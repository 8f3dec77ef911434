/*
 * Orders presences by state rank, with Away ranked as Busy, and then by custom message. Null
 * presences and null messages sort first.
 */
package presence

import android.text.TextUtils
import com.cisco.jabber.jcf.impresenceservicesmodule.Presence
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState

class PresenceComparator : Comparator<Presence> {
    override fun compare(lhs: Presence?, rhs: Presence?): Int = when (lhs === rhs) {
        true -> 0
        else -> when (lhs == null) {
            true -> -1
            else -> when (rhs == null) {
                true -> 1
                else -> when (getPresenceRank(lhs) == getPresenceRank(rhs)) {
                    true -> {
                        val lhsCustomMessage = lhs.customMessage
                        val rhsCustomMessage = rhs.customMessage
                        // TextUtils.equals is null-safe, so two null messages compare as 0.
                        when (TextUtils.equals(lhsCustomMessage, rhsCustomMessage)) {
                            true -> 0
                            else -> when (lhsCustomMessage == null) {
                                true -> -1
                                else -> when (rhsCustomMessage == null) {
                                    true -> 1
                                    else -> lhsCustomMessage.compareTo(rhsCustomMessage)
                                }
                            }
                        }
                    }
                    else -> getPresenceRank(lhs) - getPresenceRank(rhs)
                }
            }
        }
    }

    // Away is ranked the same as Busy.
    fun getPresenceRank(presence: Presence): Int = when (presence.state == PresenceState.Away) {
        true -> PresenceState.Busy.swigValue()
        else -> presence.state.swigValue()
    }
}
