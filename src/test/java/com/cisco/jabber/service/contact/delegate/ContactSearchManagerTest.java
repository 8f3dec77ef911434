/*
 * Tests the contact search manager against directory entries registered on ContactServerSide after
 * a full sign-in. setUp signs in, registers the client user and three directory entries, then
 * attaches one listener. Each test starts a search and checks the results two ways: through the
 * listener's last onSearchResults call and through getSearchResults. tearDown must detach the
 * listener before signOut resets the server-side state, so the next test starts with no entries
 * and no account. signIn and signOut are package-visible statics, so other tests in the package
 * can reuse them.
 */
package com.cisco.jabber.service.contact.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** C4: searching the directory. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchManagerTest {
    private ContactSearchManager search;
    /**
     * URIs of the most recent result list given to the listener. It is replaced, not appended to,
     * on each callback, so it only ever reflects the last delivery.
     */
    private final List<String> shown = new ArrayList<>();
    private final ContactSearchListener listener = new ContactSearchListener() {
        @Override
        public void onSearchStarted() {
        }

        @Override
        public void onSearchStopped() {
        }

        @Override
        public void onSearchResults(List<Contact> results, boolean fromCache, boolean fromServer,
                                    boolean ssoReestablishmentRequired) {
            // Clearing first means a later callback with fewer results leaves no stale URIs
            // behind.
            shown.clear();
            for (Contact contact : results) {
                shown.add(contact.getUri());
            }
        }
    };

    /** Signs in the way the app does: the stored credentials go to the server when the life cycle starts. */
    static void signIn(String user) {
        SystemServerSide.setServerAddress("localhost");
        SystemServerSide.setLoginAuthenticatorId(1000L);
        SystemServerSide.addAccount(user, "secret");
        SFHelper.getSystemService().setUserProfileEmailAddress(user);
        // The credential update takes the byte array and its length separately; both come from the
        // same array, so they always agree.
        byte[] password = "secret".getBytes();
        SFHelper.SecureUpdateCredentials(user, password, password.length, 1000L, false, false);
        // Starting the life cycle sends the stored credentials. Idling the main looper then runs
        // the work this queued, so sign-in has finished before the caller goes on.
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().startLifeCycle(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the life cycle and drains the main looper first, so its callbacks run before the
     * server-side and config state they may read is cleared.
     */
    static void signOut() {
        SFHelper.getSystemService().getLifeCycle().Stop();
        shadowOf(Looper.getMainLooper()).idle();
        SystemServerSide.reset();
        SFHelper.getConfigService().clear();
        ContactServerSide.reset();
    }

    @Before
    public void setUp() {
        signIn("alice.me@example.test");
        // The client user's name "Alice Me" also contains "ali", which lets the first test show
        // that the user's own entry is left out of the results.
        ContactServerSide.setClientUser("alice.me@example.test", "Alice Me");
        ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry("alice@example.test", "Alice Anders"));
        ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry("alina@example.test", "Alina Berg"));
        ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry("bob@example.test", "Bob Carter"));
        search = JcfServiceManager.getInstance().getContactManager().getContactSearchManager();
        search.addListener(listener);
    }

    @After
    public void tearDown() {
        search.removeListener(listener);
        signOut();
    }

    @Test
    public void searchShowsMatchingDirectoryEntriesButNotMe() {
        // Second argument false: a type-ahead search, as the next test contrasts. "ali" matches
        // Alice Anders and Alina Berg but not Bob Carter, and not the client user.
        search.startSearch("ali", false, false, listener);

        // assertEquals on lists compares order too, so alice must come before alina.
        assertEquals(List.of("alice@example.test", "alina@example.test"), shown);
        // The results held by the manager must match what the listener received, in the same
        // order.
        assertEquals(shown, uris(search.getSearchResults(listener)));
    }

    @Test
    public void directSearchTurnsOffLaterTypeAheadSearches() {
        // Second argument true makes this the direct search. Bob is its only match.
        search.startSearch("bob", true, false, listener);
        assertEquals(List.of("bob@example.test"), shown);

        search.startSearch("ali", false, false, listener);

        // The type-ahead search that follows a direct search yields nothing.
        assertTrue(search.getSearchResults(listener).isEmpty());
        // Turns searching back on, so later tests don't start with it off.
        search.setSearchEnabled(true);
    }

    @Test
    public void moreThanFortyMatchesAreCutAndMoreAreOffered() {
        // Adds 45 entries named "Zed User 0" to "Zed User 44"; none of the original three match
        // "zed". That gives 45 matches, which the manager cuts to 40 while reporting that more
        // exist.
        for (int i = 0; i < 45; i++) {
            ContactServerSide.addDirectoryEntry(new ContactServerSide.DirectoryEntry(
                    "user" + i + "@example.test", "Zed User " + i));
        }
        search.startSearch("zed", false, false, listener);

        assertEquals(40, shown.size());
        assertTrue(search.hasMoreResults(listener));
    }

    @Test
    public void noMatchGivesNoResults() {
        search.startSearch("nobody", false, false, listener);

        // With no match, both the result list and the "more" flag are empty or false.
        assertTrue(search.getSearchResults(listener).isEmpty());
        assertFalse(search.hasMoreResults(listener));
    }

    /**
     * Maps contacts to their URIs, keeping their order, so the list can be compared with the
     * listener's list.
     */
    private static List<String> uris(List<Contact> contacts) {
        List<String> uris = new ArrayList<>();
        for (Contact contact : contacts) {
            uris.add(contact.getUri());
        }
        return uris;
    }
}
