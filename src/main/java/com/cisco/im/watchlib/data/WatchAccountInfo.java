/*
 * Holds a contact and an int status; both fields are public and can be changed after construction.
 */
package com.cisco.im.watchlib.data;

/**
 * The signed-in user and their status (1 available, 2 away, 3 busy or offline, -1 unknown).
 */
public class WatchAccountInfo {
    public WatchContact contact;
    public int status;

    public WatchAccountInfo(WatchContact contact, int status) {
        this.contact = contact;
        this.status = status;
    }
}
