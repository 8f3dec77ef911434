/*
 * Single shared separator row of type 2 for the participant list, with a fixed one-character
 * title.
 */
package com.cisco.jabber.telephony.call.participants;

import app.contacts.TitledItem;

class DividerItem implements TitledItem {

    private static DividerItem INSTANCE = new DividerItem();

    private DividerItem() {}

    public static DividerItem getInstance() {
        return INSTANCE;
    }

    @Override
    public String getTitle() {
        return String.valueOf('\ufffe');
    }

    @Override
    public int getType() {
        return 2;
    }
}
