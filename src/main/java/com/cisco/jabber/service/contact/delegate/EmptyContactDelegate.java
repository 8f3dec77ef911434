/*
 * Declares a public class that has no fields, methods or behaviour.
 */
package com.cisco.jabber.service.contact.delegate;

public class EmptyContactDelegate {

}
