/*
 * Empty final class: it has no fields or methods and cannot be subclassed.
 */
package com.cisco.jabber.service.ecm;

public final class EcmHelper {
}
