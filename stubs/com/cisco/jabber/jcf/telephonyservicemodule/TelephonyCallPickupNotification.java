// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.servicesframeworkmodule.UnifiedBusinessObject;

/**
 * A call ringing in the user's pickup group that can be picked up.
 */
public class TelephonyCallPickupNotification extends UnifiedBusinessObject {
    private final String number;
    private final String displayName;
    private final String groupNumber;

    TelephonyCallPickupNotification(String number, String displayName, String groupNumber) {
        this.number = number;
        this.displayName = displayName;
        this.groupNumber = groupNumber;
    }

    String getNumber() {
        return number;
    }

    String getDisplayName() {
        return displayName;
    }

    String getGroupNumber() {
        return groupNumber;
    }

    @Override
    public String toString() {
        return "call pickup: " + displayName + " <" + number + ">";
    }
}
