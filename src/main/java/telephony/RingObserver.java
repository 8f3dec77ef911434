/*
 * Subclasses TelephonyRingObserver without overriding anything, so the inherited behaviour applies
 * unchanged.
 */
package telephony;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRingObserver;

public class RingObserver extends TelephonyRingObserver {
}
