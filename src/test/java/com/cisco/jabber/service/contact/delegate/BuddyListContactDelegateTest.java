/*
 * Checks two rules of the buddy-list delegate got from the contact manager. getGroupMembers(false)
 * is asserted to keep only online contacts. Adding a contact to an unknown group must create that
 * group. Each test builds its list on the contact server and marks it loaded before calling the
 * delegate, and the server is reset after each test.
 */
package com.cisco.jabber.service.contact.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rules the contact list rests on: hiding offline contacts, and adding to a group that is not there yet. */
@RunWith(RobolectricTestRunner.class)
public class BuddyListContactDelegateTest {
    private BuddyListContactDelegate delegate;

    @Before
    public void setUp() {
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        delegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
    }

    @After
    public void tearDown() {
        ContactServerSide.reset();
    }

    /**
     * Maps holders to their contacts' URIs in order, so results compare against plain strings.
     */
    private static List<String> names(List<ContactHolder> holders) {
        List<String> uris = new ArrayList<>();
        for (ContactHolder holder : holders) {
            uris.add(holder.contact.getUri());
        }
        return uris;
    }

    @Test
    public void hidingOfflineContactsKeepsOnlyThoseOnline() {
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.setContactListLoaded(true);
        ContactServerSide.setPresence("ann@example.test", PresenceState.Available, "");
        ContactServerSide.setPresence("bob@example.test", PresenceState.Unavailable, "");

        // Only the first group's members are read. Team is the only group, so that is its list.
        List<ContactHolder> shown = delegate.getGroupMembers(false).values().iterator().next();

        // Ann, Available, stays and Bob, Unavailable, is dropped.
        assertEquals(List.of("ann@example.test"), names(shown));
    }

    @Test
    public void addingToAGroupThatDoesNotExistMakesTheGroup() {
        ContactServerSide.setContactListLoaded(true);

        delegate.addContactToGroup("New people", "eve@example.test");

        assertTrue(delegate.getNameList().contains("New people"));
        // The group must appear in the delegate's name list and hold the contact.
        assertTrue(ContactUtils.isInGroup("New people", "eve@example.test"));
    }
}
