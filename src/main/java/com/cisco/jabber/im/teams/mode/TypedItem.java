/*
 * Contract for items that report an integer type code through getType.
 */
package com.cisco.jabber.im.teams.mode;

public interface TypedItem {
    int getType();
}
