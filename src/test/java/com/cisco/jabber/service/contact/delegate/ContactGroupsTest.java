/*
 * Checks adding directory groups through the AdAddDelegate. Each callback its listener gets is
 * recorded as a string so the order can be asserted: start first, then success or a FailReason
 * name. The listener is registered in setUp and removed in tearDown so it never collects another
 * test's outcomes. The system and contact servers are reset after each test.
 */
package com.cisco.jabber.service.contact.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** C3: adding directory groups, and the directory's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupsTest {
    private ContactManager contacts;
    /**
     * Callbacks in arrival order. Failures are stored by enum name, for example LIMIT_EXCEEDED.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final AdAddDelegate.AddDirectoryListener listener = new AdAddDelegate.AddDirectoryListener() {
        @Override
        public void onStart() {
            // The screen shows its progress here and hides it on the outcome, so this comes first.
            outcomes.add("start");
        }

        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFailure(AdAddDelegate.FailReason reason) {
            outcomes.add(reason.name());
        }
    };

    @Before
    public void setUp() {
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        ContactServerSide.setContactListLoaded(true);
        contacts = JcfServiceManager.getInstance().getContactManager();
        contacts.getAdAddDelegate().notifier.registerObserver(listener);
    }

    @After
    public void tearDown() {
        contacts.getAdAddDelegate().notifier.unregisterObserver(listener);
        SystemServerSide.reset();
        ContactServerSide.reset();
    }

    @Test
    public void addingADirectoryGroupBringsItsMembers() {
        // Support is on with a limit of 5, so one group of two members fits.
        ContactServerSide.setDirectoryGroupSupport(true, 5);
        ContactServerSide.addDirectoryGroup("Sales", "ann@example.test", "bob@example.test");

        contacts.getAdAddDelegate().addDirectoryGroup("Sales");

        assertEquals(List.of("start", "success"), outcomes);
        ContactDelegate groups = contacts.getContactDelegate();
        assertTrue(groups.findGroupByName("Sales").getIsDirectoryGroup());
        assertEquals(2, groups.findGroupByName("Sales").getContacts().size());
    }

    @Test
    public void aGroupOverTheLimitIsRefused() {
        // With a limit of 1, the first group is accepted and the second is refused with
        // LIMIT_EXCEEDED.
        ContactServerSide.setDirectoryGroupSupport(true, 1);
        ContactServerSide.addDirectoryGroup("Sales", "ann@example.test");
        ContactServerSide.addDirectoryGroup("Support", "bob@example.test");
        AdAddDelegate delegate = contacts.getAdAddDelegate();

        delegate.addDirectoryGroup("Sales");
        delegate.addDirectoryGroup("Support");

        assertEquals(List.of("start", "success", "start", "LIMIT_EXCEEDED"), outcomes);
        // The refused group is not added to the local groups either.
        assertEquals(null, contacts.getContactDelegate().findGroupByName("Support"));
    }

    @Test
    public void aGroupTheDirectoryDoesNotKnowIsRefused() {
        ContactServerSide.setDirectoryGroupSupport(true, 5);

        contacts.getAdAddDelegate().addDirectoryGroup("Nobody");

        // The directory holds no group named Nobody, so start is followed by NOT_EXIST.
        assertEquals(List.of("start", "NOT_EXIST"), outcomes);
    }
}
