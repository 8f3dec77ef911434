package com.cisco.jabber.app.upgrade;

/**
 * Posted when the device's network address changes; subscribers re-check connectivity.
 */
public final class IpChangedEvent {
}
