/*
 * Checks that a favourite added by URI, for a contact not yet in the list, is only queued.
 * isFavouriteUri stays false until checkFavouriteList runs and the main looper has advanced. setUp
 * puts two contacts in a "Team" group and marks the contact list loaded before getting the
 * manager. tearDown resets ContactServerSide so the group and the queued contact don't carry over.
 */
package com.cisco.jabber.service.contact.delegate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cisco.jabber.jcf.contactservicemodule.ContactServerSide;
import com.cisco.jabber.service.JcfServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
/** C7: the "add to favourites" choice of adding a contact, for a contact not yet in the list. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteListManagerTest {
    private FavouriteListManager favourites;

    @Before
    public void setUp() {
        ContactServerSide.setClientUser("me@example.test", "Me Myself");
        ContactServerSide.addContactToList("Team", "ann@example.test");
        ContactServerSide.addContactToList("Team", "bob@example.test");
        ContactServerSide.setContactListLoaded(true);
        favourites = JcfServiceManager.getInstance().getContactManager().getFavouriteListManager();
    }

    @After
    public void tearDown() {
        ContactServerSide.reset();
    }

    @Test
    public void aContactNotInTheListIsQueuedUntilTheNextCheck() {
        favourites.addPendingContactByUri("zoe.fav@example.test");
        // Queuing alone does not make the URI a favourite.
        assertFalse(favourites.isFavouriteUri("zoe.fav@example.test"));

        favourites.checkFavouriteList();
        // Moves the main looper's clock on by one second, so any work the check posted with a
        // delay of up to that long also runs before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(favourites.isFavouriteUri("zoe.fav@example.test"));
    }
}
