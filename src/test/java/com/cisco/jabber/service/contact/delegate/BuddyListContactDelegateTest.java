package com.cisco.jabber.service.contact.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Map;

/** C1 (the contact list, grouped) and C2 (adding a contact to a group). */
@RunWith(RobolectricTestRunner.class)
public class BuddyListContactDelegateTest {
    private BuddyListContactDelegate delegate;

    @Before
    public void setUp() {
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        delegate = JcfServiceManager.getInstance().getContactServices().getBuddyListContactDelegate();
    }

    @After
    public void tearDown() {
        ContactServerSide.reset();
    }

    private static List<String> names(List<ContactHolder> holders) {
        List<String> uris = new ArrayList<>();
        for (ContactHolder holder : holders) {
            uris.add(holder.contact.getUri());
        }
        return uris;
    }

    @Test
    public void loadedListShowsEachGroupWithItsMembers() {
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.addContactToList("Friends", "cid@example.test");
        ContactServerSide.setContactListLoaded(true);

        Map<GroupInfo, List<ContactHolder>> members = delegate.getGroupMembers(true);
        assertTrue(delegate.isContactListLoaded());
        assertEquals(2, members.size());
        for (Map.Entry<GroupInfo, List<ContactHolder>> entry : members.entrySet()) {
            if (entry.getKey().name.equals("Team")) {
                assertTrue(names(entry.getValue()).contains("ann@example.test"));
                assertTrue(names(entry.getValue()).contains("bob@example.test"));
                assertEquals(2, entry.getValue().size());
            } else {
                assertEquals("Friends", entry.getKey().name);
                assertEquals(List.of("cid@example.test"), names(entry.getValue()));
            }
        }
    }

    @Test
    public void hidingOfflineContactsKeepsOnlyThoseOnline() {
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.setContactListLoaded(true);
        ContactServerSide.setPresence("ann@example.test", PresenceState.Available, "");
        ContactServerSide.setPresence("bob@example.test", PresenceState.Unavailable, "");

        List<ContactHolder> shown = delegate.getGroupMembers(false).values().iterator().next();

        assertEquals(List.of("ann@example.test"), names(shown));
    }

    @Test
    public void addingAContactPutsItInTheChosenGroupAndReportsSuccess() {
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.setContactListLoaded(true);
        final int[] outcome = new int[2];
        delegate.addDelegateCallback(new DelegateCallback() {
            @Override
            public void onSuccess() {
                outcome[0]++;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(String subCode) {
                outcome[1]++;
            }
        });

        assertFalse(ContactUtils.isInGroup("Team", "dan@example.test"));
        delegate.addContactToGroup("Team", "dan@example.test");

        assertTrue(ContactUtils.isInGroup("Team", "dan@example.test"));
        assertEquals(1, outcome[0]);
        assertEquals(0, outcome[1]);
    }

    @Test
    public void addingToAGroupThatDoesNotExistMakesTheGroup() {
        ContactServerSide.setContactListLoaded(true);

        delegate.addContactToGroup("New people", "eve@example.test");

        assertTrue(delegate.getNameList().contains("New people"));
        assertTrue(ContactUtils.isInGroup("New people", "eve@example.test"));
    }
}
