/*
 * Empty final class with no members, usable only as a type marker.
 */
package com.cisco.jabber.app;

public final class FinishOnSignOutEvent {}
