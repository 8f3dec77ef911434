/*
 * Three public strings with no constructor; all start null until assigned.
 */
package com.cisco.im.watchlib.data;

/**
 * A number of a contact that the watch can call; type is the phone type's name.
 */
public class WatchDataCallNumber {
    public String contactUri;
    public String number;
    public String type;
}
