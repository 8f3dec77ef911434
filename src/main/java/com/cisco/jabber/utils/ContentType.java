package com.cisco.jabber.utils;

/**
 * The shared media collections a file can be saved into.
 */
public enum ContentType {
    Images,
    Downloads
}
