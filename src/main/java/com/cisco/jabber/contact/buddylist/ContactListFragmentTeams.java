package com.cisco.jabber.contact.buddylist;

/**
 * The contacts screen of the drawer when Teams messaging is on: the buddy list.
 */
public class ContactListFragmentTeams extends ContactListFragment {
}
